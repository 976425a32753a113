package com.zenvaria.tv.data.repository

/**
 * DeleteMovieWatchHistory -- narrow delete on `watch_history` for the
 * profile-scoped movie row. Used when a movie is marked watched.
 */
class DeleteMovieWatchHistoryAction(
    private val service: TraktSyncService,
    private val userId: String,
    private val tmdbId: Int
) {
    /**
     * The media type filter keeps a TV row alone when it shares the same TMDB id, since TMDB
     * numbers movies and shows separately.
     */
    suspend operator fun invoke(auth: String) {
        service.supabaseApi.deleteWatchHistory(
            auth,
            userId = "eq.$userId",
            profileId = "eq.${service.activeProfileId()}",
            tmdbId = "eq.$tmdbId",
            mediaType = "eq.movie"
        )
    }
}
