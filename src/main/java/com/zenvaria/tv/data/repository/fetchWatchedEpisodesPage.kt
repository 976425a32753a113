/*
 * Fetches one page of watched-episode records for the user and active profile.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedEpisodeRecord

/**
 * offset and pageSize pass through unchanged as the query's offset and limit.
 */
internal suspend fun TraktSyncService.fetchWatchedEpisodesPage(
    authorization: String,
    userId: String,
    offset: Int,
    pageSize: Int
): List<WatchedEpisodeRecord> =
    supabaseApi.getWatchedEpisodes(
        authorization = authorization,
        userId = "eq.$userId",
        profileId = "eq.${activeProfileId()}",
        offset = offset,
        limit = pageSize
    )
