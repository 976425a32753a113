/*
 * Caches the provided IMDb id when no cached one exists, then stores the resolved TVDB id in
 * currentTvdbId.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.resolveTvdbIdWithCache(
    cachedImdbId: String?,
    mediaType: MediaType,
    mediaId: Int,
    providedImdbId: String?
) {
    if (cachedImdbId.isNullOrBlank()) {
        mediaRepository.cacheImdbId(mediaType, mediaId, providedImdbId)
    }
    currentTvdbId = resolveExternalIds(mediaType, mediaId).tvdbId
}
