package com.zenvaria.tv.data.api

/**
 * Episode object of Trakt replies (season and number; title may be null).
 */
data class TraktEpisode(
    val season: Int = 0,
    val number: Int = 0,
    val title: String? = null
)
