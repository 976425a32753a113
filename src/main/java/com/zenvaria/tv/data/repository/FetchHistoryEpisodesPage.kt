/*
 * Fetches one page of watched-episode history from Trakt, passing page, limit and the optional
 * startAt through unchanged.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktHistoryItem

internal suspend fun TraktSyncService.fetchHistoryEpisodesPage(
    auth: String,
    page: Int,
    limit: Int,
    startAt: String? = null
): List<TraktHistoryItem> = traktApi.getHistoryEpisodes(
    auth,
    clientId,
    "2",
    page,
    limit,
    startAt
)
