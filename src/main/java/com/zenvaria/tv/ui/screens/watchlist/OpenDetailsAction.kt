/*
 * Click callback that sends the captured item's media type and id to the details navigation
 * function.
 */
package com.zenvaria.tv.ui.screens.watchlist

import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType

internal class OpenDetailsAction(
    private val onNavigateToDetails: (MediaType, Int) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onNavigateToDetails(item.mediaType, item.id)
    }
}
