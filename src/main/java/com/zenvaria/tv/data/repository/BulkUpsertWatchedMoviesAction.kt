/*
 * Holds one chunk of watched-movie records and sends it as one bulk upsert through the Supabase
 * API when invoked.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedMovieRecord

/** BulkUpsertWatchedMovies -- upserts one chunk of watched-movie records. */
class BulkUpsertWatchedMoviesAction(
    private val service: TraktSyncService,
    private val chunk: List<WatchedMovieRecord>
) {
    suspend operator fun invoke(auth: String) {
        service.supabaseApi.bulkUpsertWatchedMovies(auth, body = chunk)
    }
}
