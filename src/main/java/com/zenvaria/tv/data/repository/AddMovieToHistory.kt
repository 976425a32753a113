/*
 * Records one watched movie in Trakt history by sending a body whose movie list holds only that
 * movie, identified by its TMDB id.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktHistoryBody
import com.zenvaria.tv.data.api.TraktIds
import com.zenvaria.tv.data.api.TraktMovieId
import com.zenvaria.tv.data.api.TraktSyncResponse

internal suspend fun TraktSyncService.addMovieToHistory(
    auth: String,
    tmdbId: Int
): TraktSyncResponse = traktApi.addToHistory(
    auth,
    clientId,
    "2",
    TraktHistoryBody(
        movies = listOf(TraktMovieId(ids = TraktIds(tmdb = tmdbId)))
    )
)
