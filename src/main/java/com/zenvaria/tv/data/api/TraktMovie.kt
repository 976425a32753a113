package com.zenvaria.tv.data.api

/**
 * Movie object embedded in Trakt list, history, playback and watchlist rows.
 */
data class TraktMovie(
    val title: String = "",
    val year: Int? = null,
    val ids: TraktIds = TraktIds()
)
