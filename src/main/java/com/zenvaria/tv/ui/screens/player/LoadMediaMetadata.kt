/*
 * Hands metadata loading straight to fetchMediaMetadata with the same arguments.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.loadMediaMetadata(mediaType: MediaType, mediaId: Int) {
    fetchMediaMetadata(mediaType, mediaId)
}
