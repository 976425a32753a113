package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One watchlist row; type is "movie" or "show" and selects which of movie and show is set.
 * listedAt is an ISO-8601 string, so it sorts chronologically as text.
 */
data class TraktWatchlistItem(
    @SerializedName("listed_at") val listedAt: String? = null,
    val type: String? = null,
    val movie: TraktMovie? = null,
    val show: TraktShow? = null
)
