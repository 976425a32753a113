/*
 * Sends a single delete for every id in the chunk as one filter string; for example, ids a and b
 * give in.(a,b).
 */
package com.zenvaria.tv.data.repository

internal suspend fun TraktSyncService.deleteWatchHistoryBatch(
    chunk: List<String>,
    token: String
) {
    val inFilter = "in.(${chunk.joinToString(",")})"
    supabaseApi.deleteWatchHistoryByIds(
        authorization = token,
        idFilter = inFilter
    )
}
