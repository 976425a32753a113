/*
 * Removes one TV episode's watch-history rows for this user and active profile.
 */
package com.zenvaria.tv.data.repository

internal suspend fun TraktSyncService.deleteTvWatchHistory(
    authorization: String,
    userId: String,
    showTmdbId: Int,
    season: Int,
    episode: Int
) {
    // The eq.tv filter keeps movie rows that share this TMDB id from matching.
    supabaseApi.deleteWatchHistory(
        authorization = authorization,
        userId = "eq.$userId",
        profileId = "eq.${activeProfileId()}",
        tmdbId = "eq.$showTmdbId",
        mediaType = "eq.tv",
        season = "eq.$season",
        episode = "eq.$episode"
    )
}
