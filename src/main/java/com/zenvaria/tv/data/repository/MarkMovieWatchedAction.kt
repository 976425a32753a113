/*
 * Sends one watched-movie record, built by the caller, unchanged to the Supabase API's
 * mark-watched call when invoked.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedMovieRecord

/** MarkMovieWatched -- upsert a single watched-movie row. */
class MarkMovieWatchedAction(
    private val service: TraktSyncService,
    private val record: WatchedMovieRecord
) {
    suspend operator fun invoke(auth: String) {
        service.supabaseApi.markMovieWatched(auth, body = record)
    }
}
