package com.zenvaria.tv.data.repository

/**
 * MarkMovieUnwatched -- deletes the watched-movie row of the active
 * profile for a single movie.
 */
class MarkMovieUnwatchedAction(
    private val service: TraktSyncService,
    private val userId: String,
    private val tmdbId: Int
) {
    /**
     * The "eq." values are PostgREST equality filters that combine with AND, so only this user's
     * row under the active profile is removed.
     */
    suspend operator fun invoke(auth: String) {
        service.supabaseApi.deleteWatchedMovie(
            auth,
            userId = "eq.$userId",
            profileId = "eq.${service.activeProfileId()}",
            tmdbId = "eq.$tmdbId"
        )
    }
}
