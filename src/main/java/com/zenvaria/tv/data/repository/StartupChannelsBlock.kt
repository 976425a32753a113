/*
 * Starts one concurrent fetch per active playlist in the caller's scope, waits for all of them,
 * and merges their channels into one list in playlist order.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** fetchFreshChannelsForStartup — async each playlist + awaitAll + flatten. */
internal class StartupChannelsBlock(
    private val activeLists: List<IptvPlaylistEntry>,
    private val repository: IptvRepository
) {
    suspend fun run(scope: CoroutineScope): List<IptvChannel> {
        val deferred = activeLists.map { playlist ->
            scope.async { PlaylistChannelsBlock(repository, playlist).run() }
        }
        // If any fetch throws, awaitAll throws. An empty activeLists gives an empty list.
        return deferred.awaitAll().flatten()
    }
}
