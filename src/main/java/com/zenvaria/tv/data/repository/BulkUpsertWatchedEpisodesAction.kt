/*
 * Holds one chunk of watched-episode records and sends it as a single bulk upsert when invoked.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedEpisodeRecord

/** BulkUpsertWatchedEpisodes -- upserts one chunk of watched-episode records. */
class BulkUpsertWatchedEpisodesAction(
    private val service: TraktSyncService,
    private val chunk: List<WatchedEpisodeRecord>
) {
    suspend operator fun invoke(auth: String) {
        // The chunk goes unchanged as the request body.
        service.supabaseApi.bulkUpsertWatchedEpisodes(auth, body = chunk)
    }
}
