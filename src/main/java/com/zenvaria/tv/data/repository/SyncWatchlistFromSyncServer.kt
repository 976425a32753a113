/*
 * Delegates to the cloud repository's watchlist repository, which pulls the watchlist from the
 * sync server.
 */
package com.zenvaria.tv.data.repository

import kotlinx.coroutines.CoroutineScope

class SyncWatchlistFromSyncServer(
    private val repository: CloudSyncRepository
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        repository.watchlistRepository.syncFromSyncServer()
    }
}
