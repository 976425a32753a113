package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Results keep collectionSources order, because awaiting runs in list order.
 */
internal suspend inline fun resolveCollectionCatalogPerSourceRefs(
    repository: MediaRepository,
    catalog: CatalogConfig,
    sourceBudgets: List<Int>
): List<List<Pair<MediaType, Int>>> = coroutineScope {
    // Resolve all sources of this collection concurrently, each capped by its own budget.
    catalog.collectionSources.mapIndexed { index, config ->
        async {
            // A failing source contributes an empty list instead of cancelling the other sources.
            resolveCollectionSourceRefsSafely(repository, config, sourceBudgets, index)
        }
    }.map { it.await() }
}
