package com.zenvaria.tv.data.api

/**
 * Per-kind item counts of a TraktSyncResponse.
 */
data class TraktSyncCounts(
    val movies: Int = 0,
    val episodes: Int = 0
)
