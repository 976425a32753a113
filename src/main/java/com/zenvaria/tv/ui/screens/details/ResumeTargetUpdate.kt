/*
 * Picks what the details screen's play button should start, once the resume lookup finishes; a
 * failed lookup counts as no resume info. A TV request that gives both a season and an episode
 * targets that episode. Otherwise resume info, or failing that season progress, is turned into a
 * target by buildPlayTarget. Each branch writes playSeason, playEpisode, playLabel and
 * resumePositionMs together through LoadSteps.updateState, using the request's id and type.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.Deferred

internal class ResumeTargetUpdate(
    private val initialSeason: Int?,
    private val initialEpisode: Int?,
    private val mediaType: MediaType,
    private val model: DetailsViewModel,
    private val resumeDeferred: Deferred<ResumeInfo?>,
    private val requestMediaId: Int,
    private val requestMediaType: MediaType,
    private val seasonProgressDeferred: Deferred<SeasonProgressResult?>?,
) {
    /**
     * Season progress is awaited only in the last branch, so an explicit episode or a present
     * resume result never waits on it.
     */
    public suspend fun update() {
        val resumeInfo = runCatching { this.resumeDeferred.await() }.getOrNull()
        val isTvWithSeason = this.initialSeason != null &&
            this.initialEpisode != null &&
            this.mediaType == MediaType.TV
        if (isTvWithSeason) {
            // Only reuse the resume info when it points at the requested episode
            val resumeForThisSeason = resumeInfo?.takeIf { ri ->
                ri.season == this.initialSeason && ri.episode == this.initialEpisode
            }
            // For a request of S2E5, resume info at S2E5 supplies its label and position; resume
            // info at S1E3 is dropped, giving the label "Continue S2E5" and a null position.
            LoadSteps.updateState(
                this.model,
                this.requestMediaId,
                this.requestMediaType,
            ) { s ->
                s.copy(
                    playSeason = this.initialSeason,
                    playEpisode = this.initialEpisode,
                    playLabel =
                        resumeForThisSeason?.label
                            ?: "Continue S${this.initialSeason}E${this.initialEpisode}",
                    resumePositionMs = resumeForThisSeason?.positionMs,
                )
            }
        } else if (resumeInfo != null) {
            // A null target sets all four play fields to null rather than keeping earlier values.
            val target = this.model.buildPlayTarget(this.mediaType, null, resumeInfo)
            LoadSteps.updateState(
                this.model,
                this.requestMediaId,
                this.requestMediaType,
            ) { s ->
                s.copy(
                    playSeason = target?.season,
                    playEpisode = target?.episode,
                    playLabel = target?.label,
                    resumePositionMs = target?.positionMs,
                )
            }
        } else {
            val seasonProgress = runCatching { this.seasonProgressDeferred?.await() }.getOrNull()
            val target = this.model.buildPlayTarget(this.mediaType, seasonProgress, null)
            LoadSteps.updateState(
                this.model,
                this.requestMediaId,
                this.requestMediaType,
            ) { s ->
                s.copy(
                    playSeason = target?.season,
                    playEpisode = target?.episode,
                    playLabel = target?.label,
                    resumePositionMs = target?.positionMs,
                )
            }
        }
    }
}
