/*
 * Refreshes metadata by rerunning fetchMediaMetadata for the same type and id.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.refreshMediaMetadata(mediaType: MediaType, mediaId: Int) {
    fetchMediaMetadata(mediaType, mediaId)
}
