/*
 * Builds one page of a custom catalog. Collection and Home Server catalogs are handed off, addon
 * catalogs fetch just the requested ref window, and Trakt or MDBList catalogs fetch the whole ref
 * list, dedupe it and slice it locally. Top 10 catalogs are capped at ten entries across all
 * pages. The page's refs are enriched concurrently, dropping failures, and any resolved items are
 * cached.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Load one page for a custom catalog, resolving only the requested window of
 * refs into media items.
 */
internal suspend fun MediaRepository.loadCustomCatalogPageResult(
    catalog: CatalogConfig,
    offset: Int,
    limit: Int
): MediaRepository.CategoryPageResult {
    // Collections are dispatched before the offset and limit checks, so they receive unvalidated
    // values.
    if (catalog.kind == CatalogKind.COLLECTION) {
        return loadCollectionCatalogPage(catalog, offset, limit)
    }
    if (limit <= 0) return MediaRepository.CategoryPageResult(emptyList(), false)
    if (offset < 0) return MediaRepository.CategoryPageResult(emptyList(), false)

    val rankedCatalogLimit = if (isTop10Catalog(catalog)) 10 else Int.MAX_VALUE
    if (offset >= rankedCatalogLimit) return MediaRepository.CategoryPageResult(emptyList(), false)
    // Example: a top 10 catalog with offset 8 and limit 5 gets an effective limit of 2.
    val effectiveLimit = minOf(limit, rankedCatalogLimit - offset)
    if (catalog.sourceType == CatalogSourceType.HOME_SERVER) {
        return loadHomeServerCatalogPage(catalog, offset, effectiveLimit)
    }

    val pageRefs: List<Pair<MediaType, Int>>
    val hasMore: Boolean

    if (catalog.sourceType == CatalogSourceType.ADDON) {
        val page = loadAddonCatalogRefsPage(
            catalog = catalog,
            offset = offset,
            limit = effectiveLimit
        )
        pageRefs = page.refs
        // Stops paging once a top 10 catalog reaches ten entries, even if the addon reports more.
        hasMore = page.hasMore && offset + pageRefs.size < rankedCatalogLimit
    } else {
        val rawRefs = when (catalog.sourceType) {
            CatalogSourceType.TRAKT -> loadTraktCatalogRefs(catalog.sourceUrl, catalog.sourceRef)
            CatalogSourceType.MDBLIST -> loadMdblistCatalogRefs(catalog.sourceUrl, catalog.sourceRef)
            CatalogSourceType.ADDON -> emptyList()
            CatalogSourceType.PREINSTALLED -> emptyList()
            CatalogSourceType.HOME_SERVER -> emptyList()
        }
        // Deduping before the cap keeps repeated refs from using up slots. Unhandled source types
        // end up empty and return an empty page.
        val refs = rawRefs.distinct()
        if (refs.isEmpty()) return MediaRepository.CategoryPageResult(emptyList(), false)
        val cappedRefs = refs.take(rankedCatalogLimit)
        pageRefs = cappedRefs.drop(offset).take(effectiveLimit)
        if (pageRefs.isEmpty()) return MediaRepository.CategoryPageResult(emptyList(), false)
        // Example: 25 refs, offset 20 and limit 10 give 5 refs, and 25 < 25 is false.
        hasMore = offset + pageRefs.size < cappedRefs.size
    }

    val items = coroutineScope {
        val enrichSemaphore = Semaphore(6)
        pageRefs
            .map { (mediaType, tmdbId) ->
                async {
                    enrichSemaphore.withPermit {
                        // Failed or null items are dropped by mapNotNull, so a page can be shorter
                        // than its refs while hasMore still follows the refs.
                        runCatching { getEinthusanBackedExtraMediaItem(mediaType, tmdbId) }
                            .getOrNull()
                    }
                }
            }
            .mapNotNull { it.await() }
    }

    if (items.isNotEmpty()) {
        cacheItems(items)
    }
    return MediaRepository.CategoryPageResult(items, hasMore)
}
