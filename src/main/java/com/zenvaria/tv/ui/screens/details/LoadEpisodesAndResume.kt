/*
 * Awaits one season's episodes and marks each as watched using the best source available: the
 * synced watched-key set, then the resume position, then cached season progress. It then picks the
 * episode row to focus and may rewrite the play season, episode and label before publishing
 * everything in one updateState call. Both the early return and the normal path set
 * initialLoadComplete.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.Deferred

/**
 * Loads the season's episodes, decorates them with watched state, and reflects the resume target.
 * Stops early when the episode-carrying deferred fails or resolves to an empty list.
 */
internal suspend fun loadEpisodesAndResume(
    model: DetailsViewModel,
    mediaId: Int,
    requestMediaId: Int,
    requestMediaType: MediaType,
    seasonToLoad: Int,
    initialSeason: Int?,
    initialEpisode: Int?,
    hasExplicitEpisodeTarget: Boolean,
    episodesDeferred: Deferred<List<Episode>>?,
    resumeDeferred: Deferred<ResumeInfo?>,
) {
    // A failed await and a null deferred both become an empty list, so an error ends the load the
    // same way as a season with no episodes.
    val eps =
        runCatching { episodesDeferred?.await() }.getOrNull()
            ?: emptyList()
    if (eps.isEmpty()) {
        model.initialLoadComplete = true
        return
    }

    val resumeInfo =
        runCatching { resumeDeferred.await() }.getOrNull()
    // An explicit initial season or episode overrides the stored resume info, field by field.
    val resumeSeason = initialSeason ?: resumeInfo?.season
    val resumeEpisode = initialEpisode ?: resumeInfo?.episode

    val watchedEpisodes =
        runCatching { model.traktRepository.getWatchedEpisodesForShow(mediaId) }
            .getOrDefault(emptySet())

    val episodesWithWatched =
        when {
            // Keys must match the pattern "show_tmdb:<id>:<season>:<episode>"; for show 42,
            // episode S2E3 is looked up as "show_tmdb:42:2:3".
            watchedEpisodes.isNotEmpty() ->
                eps.map { episode ->
                    val key = "show_tmdb:$mediaId:${episode.seasonNumber}:${episode.episodeNumber}"
                    if (watchedEpisodes.contains(key)) {
                        episode.copy(isWatched = true)
                    } else {
                        episode
                    }
                }
            // Without watched keys, everything before the resume point counts as watched: resuming
            // at S2E4 marks all of season 1 plus S2E1 to S2E3.
            resumeSeason != null ->
                eps.map { episode ->
                    when {
                        episode.seasonNumber < resumeSeason -> episode.copy(isWatched = true)
                        episode.seasonNumber == resumeSeason -> {
                            // A missing resume episode defaults to 1, so no episode of the resume
                            // season is marked watched.
                            val resumeEpisodeNumber = resumeEpisode ?: 1
                            episode.copy(isWatched = episode.episodeNumber < resumeEpisodeNumber)
                        }
                        else -> episode
                    }
                }
            else -> {
                // Only a season with a nonzero total and watched >= total is marked fully watched,
                // so progress (10,10) marks every episode and (0,0) marks none.
                val currentSeason = eps.firstOrNull()?.seasonNumber
                val (watchedCount, totalCount) =
                    currentSeason?.let { model._uiState.value.seasonProgress[it] }
                        ?: Pair(0, 0)
                val isFullySeenSeason = totalCount > 0 && watchedCount >= totalCount
                if (isFullySeenSeason) {
                    eps.map { episode -> episode.copy(isWatched = true) }
                } else {
                    eps
                }
            }
        }

    val targetEpisodeForFocus =
        if (initialSeason == seasonToLoad) initialEpisode else null
    val nextEpisodeToWatch = episodesWithWatched.firstOrNull { !it.isWatched }
    val focusIndex =
        when {
            targetEpisodeForFocus != null -> {
                val idx = episodesWithWatched.indexOfFirst { it.episodeNumber == targetEpisodeForFocus }
                // An episode number that is not in the list gives -1, which becomes the first row.
                idx.coerceAtLeast(0)
            }
            nextEpisodeToWatch != null -> {
                episodesWithWatched.indexOf(nextEpisodeToWatch).coerceAtLeast(0)
            }
            else -> 0
        }

    val anyWatchedInShow = episodesWithWatched.any { it.isWatched }
    updateState(model, requestMediaId, requestMediaType) { state ->
        val shouldUpdatePlayTarget = !hasExplicitEpisodeTarget && (state.playLabel.isNullOrBlank() || state.playLabel == "Start S1E1")

        val playSeason =
            if (!shouldUpdatePlayTarget) {
                state.playSeason
            } else {
                when {
                    nextEpisodeToWatch != null -> nextEpisodeToWatch.seasonNumber
                    // If every loaded episode is watched but some are, play restarts at S1E1.
                    anyWatchedInShow -> 1
                    else -> state.playSeason
                }
            }

        val playEpisode =
            when {
                !shouldUpdatePlayTarget -> state.playEpisode
                nextEpisodeToWatch != null -> nextEpisodeToWatch.episodeNumber
                anyWatchedInShow -> 1
                else -> state.playEpisode
            }

        val playLabel =
            when {
                !shouldUpdatePlayTarget -> state.playLabel
                nextEpisodeToWatch != null -> "Continue S${nextEpisodeToWatch.seasonNumber}E${nextEpisodeToWatch.episodeNumber}"
                anyWatchedInShow -> "Start S1E1"
                else -> state.playLabel
            }

        state.copy(
            episodes = episodesWithWatched,
            focusedEpisodeIndex = focusIndex,
            playSeason = playSeason,
            playEpisode = playEpisode,
            playLabel = playLabel,
        )
    }

    model.initialLoadComplete = true
}
