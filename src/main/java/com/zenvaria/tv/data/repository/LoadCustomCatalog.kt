/*
 * Builds one Category for a configured catalog, or null when nothing usable is found. Collection
 * and home-server catalogs take their items from a first page loaded in a single call. Trakt,
 * MDBList and addon catalogs instead produce type and id references, which are deduplicated,
 * capped and turned into items concurrently, with every lookup sharing one semaphore.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

suspend fun MediaRepository.loadCustomCatalog(
    catalog: CatalogConfig,
    maxItems: Int
): Category? = coroutineScope {
    // Collections ignore the Top-10 cap and give null when their page is empty.
    if (catalog.kind == CatalogKind.COLLECTION) {
        val page = loadCollectionCatalogPage(catalog, 0, maxItems)
        return@coroutineScope if (page.items.isNotEmpty()) {
            Category(id = catalog.id, title = catalog.title, items = page.items)
        } else {
            null
        }
    }

    // For example, maxItems 20 on a Top-10 catalog becomes 10, while maxItems 5 stays 5.
    val effectiveMaxItems = if (isTop10Catalog(catalog)) maxItems.coerceAtMost(10) else maxItems
    if (catalog.sourceType == CatalogSourceType.HOME_SERVER) {
        val page = loadHomeServerCatalogPage(catalog, 0, effectiveMaxItems)
        // Unlike the other sources, an empty home-server page still produces a Category.
        return@coroutineScope Category(id = catalog.id, title = catalog.title, items = page.items)
    }
    val mediaRefs = when (catalog.sourceType) {
        CatalogSourceType.TRAKT -> loadTraktCatalogRefs(catalog.sourceUrl, catalog.sourceRef)
        CatalogSourceType.MDBLIST -> loadMdblistCatalogRefs(catalog.sourceUrl, catalog.sourceRef)
        CatalogSourceType.ADDON -> loadAddonCatalogRefsPage(catalog, 0, effectiveMaxItems).refs
        // Preinstalled catalogs end up returning null at the empty check below.
        CatalogSourceType.PREINSTALLED -> emptyList()
        CatalogSourceType.HOME_SERVER -> emptyList()
    }

    if (mediaRefs.isEmpty()) {
        return@coroutineScope if (catalog.sourceType == CatalogSourceType.ADDON) {
            Category(id = catalog.id, title = catalog.title, items = emptyList())
        } else {
            null
        }
    }

    // Limits how many detail lookups run at the same time.
    val semaphore = Semaphore(6)
    // distinct runs before take, so duplicates never use up slots: with refs A, A, B and a cap of
    // 2, both A and B load.
    val jobs = mediaRefs
        .distinct()
        .take(effectiveMaxItems)
        .map { (type, tmdbId) ->
            async { loadCustomCatalogItem(semaphore, type, tmdbId.toInt()) }
        }
    // Awaiting in list order keeps the source order, and lookups that returned null are dropped.
    val items = jobs.mapNotNull { it.await() }

    if (items.isEmpty() && catalog.sourceType != CatalogSourceType.ADDON) {
        null
    } else {
        Category(id = catalog.id, title = catalog.title, items = items)
    }
}
