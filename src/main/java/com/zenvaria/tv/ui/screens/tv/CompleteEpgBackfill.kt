/*
 * Waits briefly, then runs backfillCompleteEpgSnapshot for at most 15 minutes and applies the
 * result to state on the main dispatcher. A thrown error, a missing snapshot, or a snapshot with
 * no channels or no now/next entries is reported to AppLogger and ends the call without touching
 * state.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvChannel
import com.zenvaria.tv.data.model.IptvSnapshot
import com.zenvaria.tv.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun TvViewModel.completeEpgBackfill(
    channels: List<IptvChannel>,
    coverage: Float,
    state: TvUiState
) {
    // Waits 5 seconds for more than 10,000 channels and 2 seconds otherwise, so exactly 10,000
    // gets the shorter wait.
    delay(if (channels.size > 10_000) 5_000L else 2_000L)
    // Coverage is logged truncated to a whole percent, so 0.537 is sent as 53.
    val snapshot: IptvSnapshot? = runCatching {
        // 15 * 60_000 ms is 15 minutes; when it runs out, withTimeoutOrNull yields null instead of
        // throwing.
        withTimeoutOrNull(15 * 60_000L) {
            backfillCompleteEpgSnapshot()
        }
    }.getOrElse { error ->
        AppLogger.recordException(
            error,
            mapOf(
                "error_area" to "IPTV",
                "iptv_phase" to "complete_epg_backfill",
                "channel_count" to countBucket(channels.size),
                "start_coverage_pct" to (coverage * 100).toInt().toString()
            )
        )
        null
    }

    // A failed backfill also lands here, since it leaves no snapshot.
    if (snapshot == null) {
        AppLogger.recordException(
            IllegalStateException("Complete EPG backfill timed out"),
            mapOf(
                "error_area" to "IPTV",
                "iptv_phase" to "complete_epg_backfill_timeout",
                "channel_count" to countBucket(channels.size),
                "start_coverage_pct" to (coverage * 100).toInt().toString()
            )
        )
        return
    }
    // An empty channel list or an empty now/next map stops here, and both sizes are logged to tell
    // the cases apart.
    if (snapshot.channels.isEmpty() || snapshot.nowNext.isEmpty()) {
        AppLogger.recordException(
            IllegalStateException("Complete EPG backfill returned empty guide"),
            mapOf(
                "error_area" to "IPTV",
                "iptv_phase" to "complete_epg_backfill_empty",
                "channel_count" to countBucket(channels.size),
                "snapshot_channels" to snapshot.channels.size.toString(),
                "snapshot_now_next" to snapshot.nowNext.size.toString()
            )
        )
        return
    }
    // Main.immediate skips redispatching when the caller is already on the main thread.
    withContext(Dispatchers.Main.immediate) {
        applyCompleteEpgSnapshot(state, snapshot, channels)
    }
}
