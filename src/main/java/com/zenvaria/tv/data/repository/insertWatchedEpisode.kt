/*
 * Marks one episode watched by building a MarkEpisodeWatchedInSupabaseOnlyAction from the episode
 * details and the now string, then invoking it with the authorization.
 */
package com.zenvaria.tv.data.repository

internal suspend fun TraktSyncService.insertWatchedEpisode(
    authorization: String,
    userId: String,
    showTmdbId: Int,
    season: Int,
    episode: Int,
    showTraktId: Int?,
    now: String
) {
    MarkEpisodeWatchedInSupabaseOnlyAction(this, userId, showTmdbId, season, episode, showTraktId, now)(authorization)
}
