package com.zenvaria.tv.data.api

/**
 * An episode referenced by its number inside the enclosing TraktHistorySeason.
 */
data class TraktHistoryEpisodeNumber(
    val number: Int
)
