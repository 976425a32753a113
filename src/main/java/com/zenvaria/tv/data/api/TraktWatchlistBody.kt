package com.zenvaria.tv.data.api

/** Movies and shows added to or removed from the watchlist, each by its ids. */
data class TraktWatchlistBody(
    val movies: List<TraktMovieId>? = null,
    val shows: List<TraktMovieId>? = null
)
