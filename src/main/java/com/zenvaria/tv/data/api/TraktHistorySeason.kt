package com.zenvaria.tv.data.api

/**
 * Season number plus the episode numbers to record within it.
 */
data class TraktHistorySeason(
    val number: Int,
    val episodes: List<TraktHistoryEpisodeNumber>
)
