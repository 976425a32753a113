/*
 * Builds one page of a collection-backed catalog. It resolves enough references to cover the
 * requested window and takes cached items directly. The remaining items are fetched concurrently,
 * then all are cached and returned in reference order, with a flag for whether more references
 * follow.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

suspend fun MediaRepository.loadCollectionCatalogPage(
    catalog: CatalogConfig,
    offset: Int,
    limit: Int
): MediaRepository.CategoryPageResult {
    // A negative offset, a limit of zero or less, or no sources returns an empty page with hasMore
    // false.
    if (catalog.collectionSources.isEmpty() || limit <= 0 || offset < 0) {
        return MediaRepository.CategoryPageResult(emptyList(), false)
    }

    // Asking for offset + limit refs covers the slice: offset 20, limit 10 requests 30.
    val refs = resolveCollectionCatalogRefs(catalog, maxOf(limit, offset + limit))
    if (refs.isEmpty()) {
        return MediaRepository.CategoryPageResult(emptyList(), false)
    }

    val pageRefs = refs.drop(offset).take(limit)
    val itemsByRef = LinkedHashMap<Pair<MediaType, Int>, MediaItem>()
    val missingRefs = mutableListOf<Pair<MediaType, Int>>()

    pageRefs.forEach { ref ->
        getCachedItem(ref.first, ref.second)?.let { cached ->
            itemsByRef[ref] = cached
        } ?: missingRefs.add(ref)
    }

    // At most two uncached items are fetched at the same time
    val semaphore = Semaphore(2)
    coroutineScope {
        missingRefs.map { (type, tmdbId) ->
            async { CatalogPageItemJob(semaphore, itemsByRef, type, tmdbId, this@loadCollectionCatalogPage)() }
        }.forEach { it.await() }
    }

    // Walking pageRefs keeps reference order and drops refs still absent from itemsByRef.
    val items = pageRefs.mapNotNull { itemsByRef[it] }
    if (items.isNotEmpty()) {
        cacheItems(items)
    }

    // With 30 refs, offset 20 and 10 taken, 30 < 30 gives hasMore false.
    return MediaRepository.CategoryPageResult(
        items = items,
        hasMore = offset + pageRefs.size < refs.size
    )
}
