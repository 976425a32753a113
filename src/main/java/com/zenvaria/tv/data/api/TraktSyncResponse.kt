package com.zenvaria.tv.data.api

/**
 * Reply of a sync/history write; added counts what Trakt recorded.
 */
data class TraktSyncResponse(
    val added: TraktSyncCounts? = null
)
