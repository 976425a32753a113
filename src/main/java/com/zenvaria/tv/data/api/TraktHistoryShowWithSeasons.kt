package com.zenvaria.tv.data.api

/**
 * A show in a history body, limited to the listed seasons and episodes.
 */
data class TraktHistoryShowWithSeasons(
    val ids: TraktIds,
    val seasons: List<TraktHistorySeason>
)
