/*
 * Records one episode of the model's current media as watched or unwatched and mirrors the change
 * in the details screen's episode list. Marking watched also removes that episode's history entry
 * and saves a continue-watching entry for the following episode in both repositories, with its own
 * catch so failures there still let the UI update. The launcher refresh and cloud push then run
 * independently. An exception from an earlier step ends the call silently and leaves the UI state
 * unchanged.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType

class MarkEpisodeWatchedAction(
    private val watched: Boolean,
    private val model: DetailsViewModel,
    private val season: Int,
    private val episode: Int,
) {
    suspend operator fun invoke() {
        try {
            if (watched) {
                model.traktRepository.markEpisodeWatched(model.currentMediaId, season, episode)
                // This runs only after markEpisodeWatched returns; if that call throws, the
                // history entry is kept.
                model.watchHistoryRepository.removeFromHistory(model.currentMediaId, season, episode)

                // Start progress on the next episode
                model._uiState.value.item?.let { item ->
                    try {
                        // Watching S2E5 starts S2E6, and a season's last starts the next season's
                        // first; after the show's last episode none starts.
                        val progress = model._uiState.value.seasonProgress
                        // A season with no entry in seasonProgress never counts as ended, so the
                        // next episode stays in that season. Example: with progress[2].second =
                        // 10, episode 10 of season 2 makes seasonEnds true and leads to S3E1 if
                        // season 3 is a key.
                        val seasonEnds = episode >= (progress[season]?.second ?: Int.MAX_VALUE)
                        if (seasonEnds && (season + 1) !in progress) return@let
                        val nextSeason = if (seasonEnds) season + 1 else season
                        val nextEp = if (seasonEnds) 1 else episode + 1
                        // Both saves start the next episode at position zero; the progress and
                        // duration values differ between the two calls, so change each to match
                        // the repository it goes to.
                        model.traktRepository.saveLocalContinueWatching(
                            mediaType = MediaType.TV,
                            mediaId = model.currentMediaId,
                            title = item.title,
                            posterPath = item.image,
                            backdropPath = item.backdrop,
                            seasonNumber = nextSeason,
                            episodeNumber = nextEp,
                            episodeTitle = null,
                            progress = 3,
                            positionSeconds = 0,
                            durationSeconds = 1,
                            year = item.year
                        )
                        model.watchHistoryRepository.saveProgress(
                            mediaType = MediaType.TV,
                            mediaId = model.currentMediaId,
                            title = item.title,
                            posterPath = item.image,
                            backdropPath = item.backdrop,
                            seasonNumber = nextSeason,
                            episodeNumber = nextEp,
                            episodeTitle = null,
                            progress = 0.01f,
                            position = 0,
                            duration = 0
                        )
                    } catch (_: Exception) { }
                }
            } else {
                // Unmarking leaves history and continue-watching entries untouched.
                model.traktRepository.markEpisodeUnwatched(model.currentMediaId, season, episode)
            }

            // Update UI state
            val updatedEpisodes = model._uiState.value.episodes.map { ep ->
                if (ep.seasonNumber == season && ep.episodeNumber == episode) {
                    // Only the episode matching both season and number changes; if none matches,
                    // the list keeps its contents.
                    ep.copy(isWatched = watched)
                } else {
                    ep
                }
            }
            // A new state copy is assigned so that observers of the state see the change.
            model._uiState.value = model._uiState.value.copy(episodes = updatedEpisodes)

            // Each call has its own catch so a failed refresh still lets the cloud push run, and
            // neither reverts the UI update.
            try { model.launcherContinueWatchingRepository.refreshForCurrentProfile() } catch (_: Throwable) {}
            try { model.cloudSyncRepository.pushToCloud() } catch (_: Throwable) {}
        } catch (_: Exception) {
            // Errors are ignored
        }
    }
}
