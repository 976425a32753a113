package com.zenvaria.tv.data.api

/**
 * Watched season inside TraktWatchedShow.
 */
data class TraktWatchedSeason(
    val number: Int = 0,
    val episodes: List<TraktWatchedEpisode>? = null
)
