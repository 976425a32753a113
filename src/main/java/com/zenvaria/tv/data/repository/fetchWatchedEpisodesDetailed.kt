/*
 * Loads the user's watched-episode records for the active profile in one call, passing no offset
 * or limit, unlike fetchWatchedEpisodesPage.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedEpisodeRecord

private suspend fun TraktSyncService.fetchWatchedEpisodesDetailed(
    authorization: String,
    userId: String
): List<WatchedEpisodeRecord> =
    supabaseApi.getWatchedEpisodes(
        authorization = authorization,
        userId = "eq.$userId",
        profileId = "eq.${activeProfileId()}"
    )
