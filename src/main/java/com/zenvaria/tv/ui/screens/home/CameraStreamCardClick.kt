/*
 * Handles a camera card click: it always runs the focus callback first, then looks up the stream
 * URL by item id and opens it only when non-blank.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem

internal class CameraStreamCardClick(
    private val onCardFocused: () -> Unit,
    private val getCameraStreamUrl: (Int) -> String?,
    private val item: MediaItem,
    private val onCameraClick: ((String, String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        onCardFocused()
        val streamUrl = getCameraStreamUrl(item.id).orEmpty()
        if (streamUrl.isNotBlank()) onCameraClick!!(streamUrl, item.title)
    }
}
