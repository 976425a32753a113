/*
 * Warms up playable streams for a details item before the user plays it. Movies and episodes each
 * start a home-server source lookup with a five-second timeout in the given scope, then collect
 * progressive stream results. Each emitted batch is filtered, deduplicated, sorted and handed to
 * prewarmVisibleStreams. Exceptions raised while collecting are caught and dropped by runCatching.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun DetailsViewModel.prefetchStreamsInBackground(
    scope: CoroutineScope,
    requestMediaType: MediaType,
    requestImdbId: String,
    requestSeason: Int?,
    requestEpisode: Int?,
    requestMediaId: Int
) {
    runCatching {
        if (requestMediaType == MediaType.MOVIE) {
            // Launched rather than awaited, so it runs alongside the progressive collect below,
            // and its result is discarded.
            scope.launch {
                streamRepository.resolveMovieHomeServerSources(
                    imdbId = requestImdbId,
                    title = _uiState.value.item?.title.orEmpty(),
                    year = _uiState.value.item?.year?.toIntOrNull(),
                    tmdbId = requestMediaId,
                    timeout = 5_000L
                )
            }
            streamRepository.resolveMovieStreamsProgressive(
                imdbId = requestImdbId,
                title = _uiState.value.item?.title.orEmpty(),
                year = _uiState.value.item?.year?.toIntOrNull()
            ).collect { result ->
                val playable = result.streams.filter {
                    // Only non-blank, non-magnet URLs count as playable here.
                    !it.url.isNullOrBlank() && !it.url!!.startsWith("magnet:", ignoreCase = true)
                }
                // Keys combine the trimmed URL and the source, so "u " and "u" from one source
                // collapse to one entry, while the same URL from two sources stays twice.
                prewarmVisibleStreams(sortPlayableStreamsFirst(playable.distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" }))
            }
            // Ends the movie case so the episode path never runs for movies.
            return@runCatching
        }

        // Without both a season and an episode, nothing is prefetched and no error is raised.
        val season = requestSeason ?: return@runCatching
        val episode = requestEpisode ?: return@runCatching
        scope.launch {
            streamRepository.resolveEpisodeHomeServerSources(
                imdbId = requestImdbId,
                season = season,
                episode = episode,
                title = _uiState.value.item?.title.orEmpty(),
                tmdbId = requestMediaId,
                fallbackTvdbId = _uiState.value.tvdbId,
                timeout = 5_000L
            )
        }
        // A blank or missing air date becomes null.
        val episodeAirDate = _uiState.value.episodes.firstOrNull { current ->
            current.seasonNumber == season && current.episodeNumber == episode
        }?.airDate?.takeIf { it.isNotBlank() }
        streamRepository.resolveEpisodeStreamsProgressive(
            imdbId = requestImdbId,
            season = season,
            episode = episode,
            tmdbId = requestMediaId,
            fallbackTvdbId = _uiState.value.tvdbId,
            genreIds = _uiState.value.item?.genreIds.orEmpty(),
            originalLanguage = _uiState.value.item?.originalLanguage,
            showTitle = _uiState.value.item?.title.orEmpty(),
            episodeAirDate = episodeAirDate
        ).collect { result ->
            val playable = result.streams.filter {
                !it.url.isNullOrBlank() && !it.url!!.startsWith("magnet:", ignoreCase = true)
            }
            // Uses the same filter, key and order as the movie branch.
            prewarmVisibleStreams(sortPlayableStreamsFirst(playable.distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" }))
        }
    }
}
