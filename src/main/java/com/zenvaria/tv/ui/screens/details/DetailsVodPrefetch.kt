/*
 * Warms the stream repository's VOD caches for a title so playback can start faster. It makes up
 * to three calls in a fixed order: a series lookup by title, a series lookup with the IMDB ID once
 * external IDs resolve, and then one episode lookup. Each call and each awaited deferred is
 * wrapped in runCatching. A failure is logged or turned into null, and the remaining steps still
 * run.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.Deferred

internal suspend fun prefetchDetailsVod(
    baseState: DetailsUiState,
    initialSeason: Int?,
    seasonToLoad: Int,
    initialEpisode: Int?,
    mergedItem: MediaItem,
    model: DetailsViewModel,
    mediaId: Int,
    externalIdsDeferred: Deferred<DetailsViewModel.ExternalIds>,
    resumeDeferred: Deferred<ResumeInfo?>,
    episodesDeferred: Deferred<List<Episode>>?
) {
    // The state's title wins unless it is null or blank, and then the merged item's title is used;
    // if both are blank, nothing is prefetched.
    val title = baseState.item?.title.orEmpty().ifBlank { mergedItem.title }
    if (title.isBlank()) return
    // Prefetch by title first, then again once the IMDB ID is known.
    runCatching {
        model.streamRepository.prefetchSeriesVodInfo(
            imdbId = null,
            requestedTitle = title,
            preferredTitleId = mediaId
        )
    }.onFailure { logDetailsLoadFailure("series VOD prefetch", it) }

    // A failed external-ID lookup becomes null, so the second series call still runs, only with a
    // null imdbId.
    val externalIds = runCatching { externalIdsDeferred.await() }.getOrNull()
    runCatching {
        model.streamRepository.prefetchSeriesVodInfo(
            imdbId = externalIds?.imdbId,
            requestedTitle = title,
            preferredTitleId = mediaId
        )
    }.onFailure { logDetailsLoadFailure("series VOD prefetch with IMDB ID", it) }

    val resumeInfo = runCatching { resumeDeferred.await() }.getOrNull()
    // A null deferred or a failed load both give an empty list, so the episode fallbacks below
    // move on to the next choice.
    val loadedEpisodes = runCatching { episodesDeferred?.await() }.getOrNull().orEmpty()
    // The season is picked by the first non-null value in this order: explicit request, resume
    // point, first loaded episode, then seasonToLoad. For example, with no request and a resume at
    // season 2, season 2 is used.
    val prefetchSeason = initialSeason
        ?: resumeInfo?.season
        ?: loadedEpisodes.firstOrNull()?.seasonNumber
        ?: seasonToLoad
    // The episode is picked in the same order, ending at episode 1 when nothing else is known.
    val prefetchEpisode = initialEpisode
        ?: resumeInfo?.episode
        ?: loadedEpisodes.firstOrNull()?.episodeNumber
        ?: 1
    runCatching {
        model.streamRepository.prefetchEpisodeVod(
            imdbId = externalIds?.imdbId,
            season = prefetchSeason,
            episode = prefetchEpisode,
            requestedTitle = title,
            preferredTitleId = mediaId
        )
    }.onFailure { logDetailsLoadFailure("episode VOD prefetch", it) }
}
