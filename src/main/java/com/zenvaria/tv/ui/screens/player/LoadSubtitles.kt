/*
 * Resolves an IMDb id from view-model state, the repository cache or an external lookup, then
 * fetches subtitles for it and publishes them merged with existing ones and filtered by language.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.loadSubtitles(
    mediaType: MediaType,
    mediaId: Int,
    seasonNumber: Int?,
    episodeNumber: Int?
) {
    _uiState.value = _uiState.value.copy(isSubtitleLoading = true)
    val cachedImdbId = currentImdbId ?: mediaRepository.getCachedImdbId(mediaType, mediaId)
    val imdbId = cachedImdbId ?: resolveExternalIds(mediaType, mediaId).imdbId
    // A missing id ends the load with the loading flag cleared and the subtitle list unchanged.
    if (imdbId.isNullOrBlank()) {
        _uiState.value = _uiState.value.copy(isSubtitleLoading = false)
        return
    }

    currentImdbId = imdbId
    // Only an id that came from the external lookup is written to the repository cache.
    if (cachedImdbId.isNullOrBlank()) {
        mediaRepository.cacheImdbId(mediaType, mediaId, imdbId)
    }
    val subtitles = runCatching {
        streamRepository.fetchSubtitlesForSelectedStream(
            mediaType,
            imdbId,
            seasonNumber,
            episodeNumber,
            null
        )
    }

    val fetchedSubs = subtitles.getOrElse { emptyList() }
    // Merge with any subtitles already loaded, keeping embedded tracks and those with a URL
    val existing = _uiState.value.subtitles
    // Embedded tracks are deduplicated by id alone and the rest by id and URL, so one id with two
    // URLs keeps both entries.
    val merged = (existing + fetchedSubs)
        .filter { it.isEmbedded || it.url.isNotBlank() }
        .distinctBy { if (it.isEmbedded) it.id else "${it.id}|${it.url}" }
    val filteredSubs = filterSubsByPreferredLanguage(merged)

    _uiState.value = _uiState.value.copy(
        isSubtitleLoading = false,
        subtitles = filteredSubs
    )
    scheduleSubtitleSelection(currentOriginalLanguage)
}
