/*
 * Deletes one episode's watched-episode record for this user and active profile.
 */
package com.zenvaria.tv.data.repository

internal suspend fun TraktSyncService.deleteWatchedEpisode(
    authorization: String,
    userId: String,
    showTmdbId: Int,
    season: Int,
    episode: Int
) {
    // Rows are matched on showTmdbId, so no mediaType filter is sent here.
    supabaseApi.deleteWatchedEpisode(
        authorization = authorization,
        userId = "eq.$userId",
        profileId = "eq.${activeProfileId()}",
        showTmdbId = "eq.$showTmdbId",
        season = "eq.$season",
        episodeNumber = "eq.$episode"
    )
}
