/*
 * Resolves a Trakt watchlist into media items concurrently, with the caller's semaphore capping
 * how many lookups run at once. Null results are dropped, and the rest are ordered by sourceOrder,
 * with the newest addedAt first on ties.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchlistItem
import com.zenvaria.tv.data.model.MediaItem

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun TraktRepository.hydrateWatchlistItems(
    watchlist: List<TraktWatchlistItem>,
    semaphore: Semaphore
): List<MediaItem> = coroutineScope {
    watchlist.mapIndexed { index, item ->
        async {
            semaphore.withPermit {
                hydrateWatchlistItem(item, index)
            }
        }
    }.awaitAll().filterNotNull().sortedWith(
        compareBy<MediaItem> { it.sourceOrder }
            .thenByDescending { it.addedAt }
    )
}
