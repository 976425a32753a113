package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchHistoryRecord

/**
 * UpsertWatchHistory -- single-row upsert into `watch_history`, used
 * during the full sync.
 */
class UpsertWatchHistoryAction(
    private val service: TraktSyncService,
    private val record: WatchHistoryRecord
) {
    /**
     * One request per record; call errors are not caught here and reach the caller.
     */
    suspend operator fun invoke(auth: String) {
        service.supabaseApi.upsertWatchHistory(auth, body = record)
    }
}
