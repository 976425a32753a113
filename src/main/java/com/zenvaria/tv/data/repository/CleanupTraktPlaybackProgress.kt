/*
 * Deletes stale playback ids in chunks of 50, one async task per chunk, while the caller's
 * semaphore limits how many deletes run at once.
 */
package com.zenvaria.tv.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun TraktSyncService.cleanupTraktPlaybackProgress(
    staleIds: List<String>,
    semaphore: Semaphore
) = coroutineScope {
    staleIds.chunked(50).map { chunk ->
        async { deleteStalePlaybackChunk(semaphore = semaphore,chunk = chunk) }
    }.awaitAll()
}
