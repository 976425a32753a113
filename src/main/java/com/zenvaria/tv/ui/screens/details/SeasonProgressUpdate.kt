/*
 * Fills in per-season watched counts and the season total for the details screen once the progress
 * and resume lookups finish; a failed lookup counts as empty or null. The season and episode to
 * anchor on come from the request first and from resume info second. When no season reports a
 * watched episode, the counts are rebuilt from that anchor. Both values are written together
 * through LoadSteps.updateState.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.Deferred

internal class SeasonProgressUpdate(
    private val initialSeason: Int?,
    private val initialEpisode: Int?,
    private val mediaType: MediaType,
    private val baseState: DetailsUiState,
    private val seasonProgressDeferred: Deferred<SeasonProgressResult?>?,
    private val resumeDeferred: Deferred<ResumeInfo?>,
    private val model: DetailsViewModel,
    private val requestMediaId: Int,
    private val requestMediaType: MediaType,
) {
    public suspend fun update() {
        val loadedSeasonProgress = runCatching { this.seasonProgressDeferred?.await() }.getOrNull()
        var progress = loadedSeasonProgress?.progress ?: emptyMap()
        val resumeInfo = runCatching { this.resumeDeferred.await() }.getOrNull()
        val inferredSeason =
            if (this.initialSeason != null) this.initialSeason
            else if (resumeInfo != null) resumeInfo.season
            else null
        val inferredEpisode =
            if (this.initialEpisode != null) this.initialEpisode
            else if (resumeInfo != null) resumeInfo.episode
            else null
        if (inferredSeason != null) {
            // Also true for an empty map, which the rebuild leaves empty.
            val allUnknownWatched = progress.values.none { it.first > 0 }
            if (allUnknownWatched) {
                // Nothing marked as watched: derive progress from the target season and episode
                val synthetic = progress.mapValues { (seasonNum, seasonVal) ->
                    val totalEpisodes = seasonVal.second
                    // With anchor S2E4 and progress {1:(0,10), 2:(0,8), 3:(0,6)}, the result is
                    // {1:(10,10), 2:(3,8), 3:(0,6)}. A missing episode counts as 1, giving the
                    // anchor season 0 watched.
                    val watchedEpisodes = when {
                        seasonNum < inferredSeason -> totalEpisodes
                        seasonNum == inferredSeason -> ((inferredEpisode ?: 1) - 1).coerceIn(0, totalEpisodes)
                        else -> 0
                    }
                    watchedEpisodes to totalEpisodes
                }
                progress = synthetic
            }
        }
        val totalSeasons =
            if (this.mediaType == MediaType.TV) {
                val maxFromProgress =
                    progress.keys.maxOrNull() ?: 0
                // For TV, base 2 with seasons up to 3 gives 3, and the result never drops below 1.
                maxOf(this.baseState.totalSeasons, maxFromProgress, 1)
            } else this.baseState.totalSeasons
        LoadSteps.updateState(
            this.model,
            this.requestMediaId,
            this.requestMediaType,
        ) { s -> s.copy(seasonProgress = progress, totalSeasons = totalSeasons) }
    }
}
