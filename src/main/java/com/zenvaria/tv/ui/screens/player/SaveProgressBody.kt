package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.WEBHOOK_COMPLETION_PERCENT_KEY
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlin.math.abs

/**
 * Runs once per player progress tick. Play/pause edges are found by comparing isPlaying with
 * lastIsPlaying, so every exit path must store isPlaying back into lastIsPlaying.
 */
internal suspend fun PlayerViewModel.saveProgressBody(
    progressPercent: Int,
    isPlaying: Boolean,
    durationMs: Long,
    positionMs: Long,
    playbackState: Int
) {
        val now = System.currentTimeMillis()
        // Stored progress is a 0..1 fraction. For example, 105% becomes 1.0 and -3% becomes 0.0.
        val progressFraction = (progressPercent / 100f).coerceIn(0f, 1f)

        // Get current stream info for server sync
        val currentStream = _uiState.value.selectedStream
        val serverItemId = currentStream?.serverItemId

        // Scrobble on play/pause transitions and on a fixed interval while playing.
        // Each scrobble is mirrored to the progress webhook and the server session.
        if (isPlaying && !lastIsPlaying) {
            // Just started playing
            try {
                traktRepository.scrobbleStart(
                    currentMediaType, currentMediaId,
                    progressPercent.toFloat(),
                    currentSeason, currentEpisode
                )
            } catch (e: Exception) {
                // Best-effort
            }
            runCatching {
                progressWebhookRepository.maybeFireWebhook(
                    event = "start",
                    mediaType = currentMediaType,
                    mediaId = currentMediaId,
                    title = currentTitle,
                    season = currentSeason,
                    episode = currentEpisode,
                    positionSeconds = (positionMs / 1000L).coerceAtLeast(0L),
                    durationSeconds = (durationMs / 1000L).coerceAtLeast(1L),
                    progressPercent = progressPercent,
                    serverItemId = serverItemId
                )
            }
            // The server session is only told about playback when the selected stream has a
            // non-blank server item id.
            if (!serverItemId.isNullOrBlank()) {
                runCatching {
                    serverSessionRepository.reportStart(
                        itemId = serverItemId,
                        mediaType = currentMediaType,
                        positionMs = positionMs,
                        durationMs = durationMs
                    )
                }
            }
            // Resetting the timer on each edge makes the next pulse come a full interval after
            // this scrobble.
            lastScrobbleTime = now
        } else if (!isPlaying && lastIsPlaying) {
            // Just paused - use immediate scrobble
            try {
                traktRepository.scrobblePauseImmediate(
                    currentMediaType, currentMediaId,
                    progressPercent.toFloat(),
                    currentSeason, currentEpisode
                )
            } catch (e: Exception) {
                // Best-effort
            }
            runCatching {
                progressWebhookRepository.maybeFireWebhook(
                    event = "pause",
                    mediaType = currentMediaType,
                    mediaId = currentMediaId,
                    title = currentTitle,
                    season = currentSeason,
                    episode = currentEpisode,
                    positionSeconds = (positionMs / 1000L).coerceAtLeast(0L),
                    durationSeconds = (durationMs / 1000L).coerceAtLeast(1L),
                    progressPercent = progressPercent,
                    serverItemId = serverItemId
                )
            }
            if (!serverItemId.isNullOrBlank()) {
                // Report pause
                runCatching {
                    serverSessionRepository.reportProgress(
                        itemId = serverItemId,
                        mediaType = currentMediaType,
                        positionMs = positionMs,
                        durationMs = durationMs,
                        isPaused = true
                    )
                }
            }
            lastScrobbleTime = now
        } else if (isPlaying && (now - lastScrobbleTime) >= SCROBBLE_UPDATE_INTERVAL_MS) {
            // Continue watching - regular pulse update
            try {
                // The periodic pulse reuses scrobbleStart rather than a separate progress call.
                traktRepository.scrobbleStart(
                    currentMediaType, currentMediaId,
                    progressPercent.toFloat(),
                    currentSeason, currentEpisode
                )
            } catch (e: Exception) {
                // Best-effort
            }
            runCatching {
                progressWebhookRepository.maybeFireWebhook(
                    event = "progress",
                    mediaType = currentMediaType,
                    mediaId = currentMediaId,
                    title = currentTitle,
                    season = currentSeason,
                    episode = currentEpisode,
                    positionSeconds = (positionMs / 1000L).coerceAtLeast(0L),
                    durationSeconds = (durationMs / 1000L).coerceAtLeast(1L),
                    progressPercent = progressPercent,
                    serverItemId = serverItemId
                )
            }
            if (!serverItemId.isNullOrBlank()) {
                // Regular progress update (sent every scrobble interval)
                runCatching {
                    serverSessionRepository.reportProgress(
                        itemId = serverItemId,
                        mediaType = currentMediaType,
                        positionMs = positionMs,
                        durationMs = durationMs,
                        isPaused = false
                    )
                }
            }
            lastScrobbleTime = now
        }

        // Completion threshold for webhook "watched" is read live from
        // DataStore on every progress tick, falling back to 90%.
        val completionThresholdPct = runCatching {
            val liveSettings = context.settingsDataStore.data.first()
            // Non-numeric values become null and fall back to 90. Numeric values are clamped, so
            // "30" becomes 50 and "120" becomes 99. A failed DataStore read also falls back to 90.
            liveSettings[WEBHOOK_COMPLETION_PERCENT_KEY]?.toIntOrNull()?.coerceIn(50, 99)
        }.getOrNull() ?: 90

        // Save to watch_history for Continue Watching (even at 0% to ensure it appears).
        // Only throttle for regular playing updates; skipped at the completion threshold.
        val isCompleted = progressPercent >= completionThresholdPct
        // Duration is floored at 1 second. For example, 500 ms gives 0 and is raised to 1.
        val durSec = (durationMs / 1000L).coerceAtLeast(1L)
        // Whole seconds, truncated. For example, 59,999 ms gives 59.
        val posSec = (positionMs / 1000L).coerceAtLeast(0L)
        val shouldPersistWatchHistory = run {
            // A negative saved position means nothing has been saved yet, so the first tick is
            // never treated as a seek. For example, a last save at 300 s and a current position of
            // 325 s counts as a jump.
            val isSeekJump = lastWatchHistorySavedPositionSeconds >= 0L &&
                abs(posSec - lastWatchHistorySavedPositionSeconds) >= 20L

            // While paused, every tick is persisted and no throttle applies.
            when {
                // Throttle ticks, but persist immediately when the user seeks materially.
                isPlaying && (now - lastWatchHistorySaveTime) < WATCH_HISTORY_UPDATE_INTERVAL_MS && !isSeekJump -> false
                else -> true
            }
        }

        // At the completion threshold and above, nothing is written here. That range is handled by
        // the completion path below.
        if (shouldPersistWatchHistory && !isCompleted) {
            lastWatchHistorySaveTime = now
            lastWatchHistorySavedPositionSeconds = posSec

            val selectedStream = _uiState.value.selectedStream
            // Stream affinity is only recorded after 30 s of playback. Earlier saves pass null
            // stream key, addon and title.
            val shouldPersistStreamAffinity = posSec >= 30L
            val streamKey = if (shouldPersistStreamAffinity) {
                buildStreamKey(selectedStream)
            } else {
                null
            }
            val streamAddonId = if (shouldPersistStreamAffinity) {
                selectedStream?.addonId?.takeIf { it.isNotBlank() }
            } else {
                null
            }
            val streamTitle = if (shouldPersistStreamAffinity) {
                // The source label is capped at 200 characters. A blank label is stored as null.
                selectedStream?.source?.take(200)?.takeIf { it.isNotBlank() }
            } else {
                null
            }

            // Best-effort like the other writes: without a cloud session the history write fails,
            // and the local continue-watching save below must still run.
            runCatching { watchHistoryRepository.saveProgress(
                mediaType = currentMediaType,
                mediaId = currentMediaId,
                title = currentTitle,
                posterPath = currentPoster,
                backdropPath = currentBackdrop,
                seasonNumber = currentSeason,
                episodeNumber = currentEpisode,
                episodeTitle = currentEpisodeTitle,
                progress = progressFraction,
                duration = durSec,
                position = posSec,
                streamKey = streamKey,
                streamAddonId = streamAddonId,
                streamTitle = streamTitle
            ) }

            // Update local cache for instant home screen refresh
            // Skip at the completion threshold to prevent race condition with stop handler
            if (progressPercent < completionThresholdPct) {
                // If the item title is empty, the cache title falls back to currentTitle.
                traktRepository.saveLocalContinueWatching(
                    mediaType = currentMediaType,
                    mediaId = currentMediaId,
                    title = currentItemTitle.ifEmpty { currentTitle },
                    posterPath = currentPoster,
                    backdropPath = currentBackdrop,
                    seasonNumber = currentSeason,
                    episodeNumber = currentEpisode,
                    episodeTitle = currentEpisodeTitle,
                    progress = progressPercent,
                    positionSeconds = posSec,
                    durationSeconds = durSec,
                    streamKey = streamKey,
                    streamAddonId = streamAddonId,
                    streamTitle = streamTitle
                )
            }

            // Throttled push of watch-history bookkeeping to the cloud.
            if (now - lastCloudPushTime >= CLOUD_PUSH_INTERVAL_MS) {
                // The timestamp is updated before the push, so a failed push still waits a full
                // interval before the next try.
                lastCloudPushTime = now
                // Best-effort: a network failure must not break playback or
                // surface an exception to the UI coroutine.
                runCatching { cloudSyncRepository.pushToCloud() }
            }

            // Immediate cloud push when paused, ended or past the 90% mark;
            // passive position updates while playing are only throttled above.
            val hasEnded = playbackState == androidx.media3.common.Player.STATE_ENDED
            // A pause or end-state tick pushes even if the throttled push above just ran, so two
            // pushes can happen in one tick.
            val shouldPushNow = !isPlaying || hasEnded || progressPercent >= 90
            if (shouldPushNow) {
                runCatching { cloudSyncRepository.pushToCloud() }
            }

            // Refresh launcher Continue Watching with the saved progress.
            runCatching { launcherContinueWatchingRepository.refreshForCurrentProfile() }
        }

        // Mark watched when playback reaches the user-configured webhook
        // completion threshold (default 90%) or the player transitions
        // into STATE_ENDED. Guarded by hasMarkedWatched so a duplicate
        // end-state or late progress tick can't fire two stop webhooks.
        val hitEndThreshold = playbackState == androidx.media3.common.Player.STATE_ENDED
        // && binds tighter than ||. The tick returns early if already marked, or if the state is
        // not ENDED and progress is below the threshold.
        if (hasMarkedWatched || !hitEndThreshold && progressPercent < completionThresholdPct) {
            lastIsPlaying = isPlaying
            return
        }
        // Set before any of the calls below, so a failure in them does not cause a retry on a
        // later tick.
        hasMarkedWatched = true

        // Scrobble stop (marks as watched on Trakt)
        try {
            traktRepository.scrobbleStop(
                mediaType = currentMediaType,
                mediaId = currentMediaId,
                progress = progressPercent.toFloat(),
                seasonNumber = currentSeason,
                episodeNumber = currentEpisode
            )
        } catch (e: Exception) {
            // Best-effort
        }

        // Best-effort `stop` webhook.
        runCatching {
            progressWebhookRepository.maybeFireWebhook(
                event = "stop",
                mediaType = currentMediaType,
                mediaId = currentMediaId,
                title = currentTitle,
                season = currentSeason,
                episode = currentEpisode,
                positionSeconds = (positionMs / 1000L).coerceAtLeast(0L),
                durationSeconds = (durationMs / 1000L).coerceAtLeast(1L),
                progressPercent = progressPercent,
                serverItemId = serverItemId
            )
        }

        // Report stop to server
        if (!serverItemId.isNullOrBlank()) {
            runCatching {
                serverSessionRepository.reportStop(
                    itemId = serverItemId,
                    mediaType = currentMediaType,
                    positionMs = positionMs,
                    durationMs = durationMs
                )
            }
        }

        // Clear Trakt playback progress, then remove the item from watch_history.
        // Removal is tried twice with a short delay; on failure the item stays in
        // watch_history and reappears in Continue Watching.
        try {
            val season = currentSeason
            val episode = currentEpisode
            // A TV item without both season and episode clears nothing on Trakt. Types other than
            // TV and MOVIE also clear nothing.
            if (currentMediaType == MediaType.TV && season != null && episode != null) {
                traktRepository.deletePlaybackForEpisode(currentMediaId, season, episode)
            } else if (currentMediaType == MediaType.MOVIE) {
                traktRepository.deletePlaybackForContent(currentMediaId, currentMediaType)
            }

            // There are at most two attempts. The 500 ms wait only happens after a failed first
            // attempt.
            for (attempt in 1..2) {
                val succeeded = try {
                    if (currentMediaType == MediaType.TV && season != null && episode != null) {
                        watchHistoryRepository.removeFromHistory(currentMediaId, season, episode)
                    } else if (currentMediaType == MediaType.MOVIE) {
                        watchHistoryRepository.removeFromHistory(currentMediaId, null, null)
                    }
                    // This counts as success even when no branch matched, such as TV without
                    // season or episode, so the loop ends without removing anything.
                    true
                } catch (e: Exception) {
                    false
                }
                if (succeeded) break
                if (attempt < 2) delay(500)
            }
        } catch (e: Exception) {
            // Best-effort
        }

        // Remove from Continue Watching Trakt cache
        runCatching {
            traktRepository.removeFromContinueWatchingCache(currentMediaId, currentSeason, currentEpisode)
        }

        // For TV shows: immediately add next episode to Continue Watching at 3% progress
        val cwSeason = currentSeason
        val cwEpisode = currentEpisode
        // The episode after this one as the show's seasons give it: S2E10 becomes S2E11, or S3E1
        // after a season's last; none after the show's last.
        val next = _uiState.value.nextEpisode
        if (currentMediaType == MediaType.TV && cwSeason != null && cwEpisode != null && next != null) {
            try {
                // The placeholder has 3% progress with zero position and duration, so it shows in
                // Continue Watching before it has been played.
                traktRepository.saveLocalContinueWatching(
                    mediaType = currentMediaType,
                    mediaId = currentMediaId,
                    title = currentItemTitle.ifEmpty { currentTitle },
                    posterPath = currentPoster,
                    backdropPath = currentBackdrop,
                    seasonNumber = next.season,
                    episodeNumber = next.episode,
                    episodeTitle = null,
                    progress = 3,
                    positionSeconds = 0,
                    durationSeconds = 0
                )
            } catch (e: Exception) {
                // Best-effort
            }
        }

        // Force cloud push to sync watched status and updated Continue Watching.
        runCatching { cloudSyncRepository.pushToCloud() }

        // Refresh launcher Continue Watching so the watched state and the
        // next-episode row show up on the home screen.
        runCatching { launcherContinueWatchingRepository.refreshForCurrentProfile() }

        // This path also records isPlaying, so the next tick compares against this one.
        lastIsPlaying = isPlaying
}
