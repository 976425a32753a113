/*
 * Runs one chunk's delete while holding a permit from the shared semaphore, with
 * executeSupabaseCall supplying the token. Any exception other than cancellation is swallowed, so
 * one failed chunk does not cancel its sibling chunks in the cleanup scope.
 */
package com.zenvaria.tv.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun TraktSyncService.deleteStalePlaybackChunk(
    semaphore: Semaphore,
    chunk: List<String>
) {
    semaphore.withPermit {
        try {
            executeSupabaseCall("delete stale playback batch") { token ->
                deleteWatchHistoryBatch(chunk = chunk,token = token)
            }
        } catch (error: Exception) {
            // Failures are ignored; cancellation still propagates.
            if (error is CancellationException) throw error
        }
    }
}
