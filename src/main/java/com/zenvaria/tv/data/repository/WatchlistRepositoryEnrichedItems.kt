/*
 * Starts one async enrichment per raw item in the caller's scope and awaits all of them. It keeps
 * the input order and drops items that came back null.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class WatchlistRepositoryEnrichedItems(
    private val rawItems: List<LocalWatchlistItem>,
    private val repository: WatchlistRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<MediaItem> = rawItems.map { item ->
        scope.async { WatchlistRepositoryEnrichItem(repository, item).invoke() }
    }.awaitAll().filterNotNull()
}
