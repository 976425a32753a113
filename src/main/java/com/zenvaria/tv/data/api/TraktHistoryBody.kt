package com.zenvaria.tv.data.api

/**
 * Body of sync/history. Each caller fills one list; Gson leaves the null one out of the JSON.
 */
data class TraktHistoryBody(
    val movies: List<TraktMovieId>? = null,
    val shows: List<TraktHistoryShowWithSeasons>? = null
)
