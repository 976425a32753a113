/*
 * Fetches one page of watched-movie history from Trakt, passing page, limit and the optional
 * startAt through unchanged.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktHistoryItem

internal suspend fun TraktSyncService.fetchHistoryMoviesPage(
    auth: String,
    page: Int,
    limit: Int,
    startAt: String? = null
): List<TraktHistoryItem> = traktApi.getHistoryMovies(
    auth,
    clientId,
    "2",
    page,
    limit,
    startAt
)
