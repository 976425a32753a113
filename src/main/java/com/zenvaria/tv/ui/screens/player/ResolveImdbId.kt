/*
 * Resolves a TV episode's IMDb id from view-model state, the repository cache or an external
 * lookup, stores it in currentImdbId and caches an id that came from the lookup; a blank result
 * changes nothing.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.resolveImdbId(
    mediaType: MediaType,
    mediaId: Int,
    seasonNumber: Int?,
    episodeNumber: Int?
) {
    // Only TV episodes proceed; a film's id is resolved with its subtitles.
    if (mediaType != MediaType.TV || seasonNumber == null || episodeNumber == null) {
        return
    }
    val cachedImdbId = currentImdbId ?: mediaRepository.getCachedImdbId(mediaType, mediaId)
    val imdbId = cachedImdbId ?: resolveExternalIds(mediaType, mediaId).imdbId
    if (imdbId.isNullOrBlank()) return
    currentImdbId = imdbId
    if (cachedImdbId.isNullOrBlank()) {
        mediaRepository.cacheImdbId(mediaType, mediaId, imdbId)
    }
}
