/*
 * Turns one watched Trakt show into a continue-watching candidate, or null if it should be hidden.
 * Inside a semaphore permit it fetches the show's progress, drops finished, special or
 * already-handled shows, then packs the next episode, a percentage and a last-watched time into
 * the candidate.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchedShow
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.AppLogger

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun continueWatchingCandidate(semaphore: Semaphore, watched: TraktWatchedShow, includeSpecials: Boolean, processedKeys: Set<String>, repository: TraktRepository, auth: Array<String>): ContinueWatchingCandidate? {
    // The shared semaphore limits how many progress requests run at once; each early return exits
    // the permit block with null.
    return semaphore.withPermit {
        val show = watched.show
        // The Trakt id addresses the progress request, while the TMDB id keys dedupe and the item,
        // so both are required.
        val showTraktId = show.ids.trakt ?: return@withPermit null
        val showTmdbId = show.ids.tmdb ?: return@withPermit null

        val progress = try {
            repository.traktCallWithAuthRetry(auth, "show progress") { token ->
                repository.traktApi.getShowProgress(
                    token,
                    repository.clientId,
                    "2",
                    showTraktId.toString(),
                    "false",
                    "$includeSpecials",
                    "$includeSpecials"
                )
            }
        } catch (e: Exception) {
            System.err.println("TraktRepo:getCW: show progress failed for ${show.title}: ${e.message}")
            AppLogger.breadcrumb("Trakt", "cw_show_progress_failed error=${e.javaClass.simpleName}", "warning")
            // A failed lookup drops only this show, letting the caller continue with the rest.
            return@withPermit null
        }

        val nextEp = progress.nextEpisode ?: return@withPermit null

        // Skip shows with no episodes or fully watched
        if (progress.aired <= 0 || progress.completed >= progress.aired) return@withPermit null

        // When specials disabled, skip specials (season 0)
        if (!includeSpecials && nextEp.season == 0) return@withPermit null

        val exactKey = "${MediaType.TV}:$showTmdbId:${nextEp.season}:${nextEp.number}"
        val showKey = "${MediaType.TV}:$showTmdbId"
        // Skips the show when processedKeys has either its exact next-episode key or the show-wide
        // key.
        if (exactKey in processedKeys || showKey in processedKeys) return@withPermit null

        // Float division avoids truncating to 0; e.g. 9 of 10 aired gives 90, and the cap keeps it
        // under 100.
        val showProgressPct = ((progress.completed.toFloat() / progress.aired) * 100).toInt().coerceIn(0, 99)

        val item = ContinueWatchingItem(
            showTmdbId,
            show.title,
            MediaType.TV,
            showProgressPct,
            0L,
            0L,
            nextEp.season,
            nextEp.number,
            nextEp.title,
            null,
            null,
            null,
            null,
            null,
            show.year?.toString() ?: "",
            null,
            true,
            null,
            null,
            null,
            null,
            0L,
            progress.aired.coerceAtLeast(0),
            progress.completed.coerceIn(0, progress.aired.coerceAtLeast(0))
        )

        // Falls back from progress to watched last-watched, then last-updated, then an empty
        // string.
        ContinueWatchingCandidate(
            item = item,
            lastWatchedAtIso = progress.lastWatchedAt ?: watched.lastWatchedAt ?: watched.lastUpdatedAt ?: ""
        )
    }
}
