package com.zenvaria.tv.data.api

/**
 * Show object embedded in Trakt rows. ids is always present in Trakt replies; tmdb or trakt inside
 * it may still be null.
 */
data class TraktShow(
    val title: String = "",
    val year: Int? = null,
    val ids: TraktIds = TraktIds()
)
