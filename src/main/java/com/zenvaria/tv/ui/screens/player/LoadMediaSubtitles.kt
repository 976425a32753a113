/*
 * Fetches subtitles for the given media, merges them into the list already in the UI state, then
 * filters and stores that list before scheduling a subtitle selection.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.loadMediaSubtitles(
    mediaType: MediaType,
    imdbId: String?,
    season: Int?,
    episode: Int?
) {
    // A failed fetch yields an empty list, so the loading flag is still cleared.
    val subtitles = runCatching {
        streamRepository.fetchSubtitlesForSelectedStream(
            mediaType = mediaType,
            imdbId = imdbId,
            season = season,
            episode = episode,
            stream = null
        )
    }.getOrElse { emptyList() }
    val merged = _uiState.value.subtitles + subtitles
    // Existing entries come first, so distinctBy keeps them over fetched duplicates; embedded
    // tracks match by id alone, external ones by id and url.
    val deduped = merged
        .filter { it.isEmbedded || it.url.isNotBlank() }
        .distinctBy { if (it.isEmbedded) it.id else "${it.id}|${it.url}" }
    val filtered = filterSubsByPreferredLanguage(deduped)
    _uiState.value = _uiState.value.copy(isSubtitleLoading = false, subtitles = filtered)
    scheduleSubtitleSelection(currentOriginalLanguage)
}
