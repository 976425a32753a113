/*
 * Stores the TVDB id from the resolved external ids in currentTvdbId.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.resolveTvdbId(mediaType: MediaType, mediaId: Int) {
    currentTvdbId = resolveExternalIds(mediaType, mediaId).tvdbId
}
