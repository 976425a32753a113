/*
 * Lists the watched-episode records of a single show, filtered by user, active profile and TMDB
 * show id as exact matches.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedEpisodeRecord

internal suspend fun TraktSyncService.fetchWatchedEpisodesForShow(
    authorization: String,
    userId: String,
    showTmdbId: Int
): List<WatchedEpisodeRecord> =
    supabaseApi.getWatchedEpisodesForShow(
        authorization = authorization,
        userId = "eq.$userId",
        profileId = "eq.${activeProfileId()}",
        showTmdbId = "eq.$showTmdbId"
    )
