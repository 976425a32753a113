/*
 * Fetches one page of watched-movie records for the user and active profile, passing offset and
 * pageSize unchanged as offset and limit.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedMovieRecord

internal suspend fun TraktSyncService.fetchWatchedMoviesPage(
    authorization: String,
    userId: String,
    offset: Int,
    pageSize: Int
): List<WatchedMovieRecord> =
    supabaseApi.getWatchedMovies(
        authorization = authorization,
        userId = "eq.$userId",
        profileId = "eq.${activeProfileId()}",
        offset = offset,
        limit = pageSize
    )
