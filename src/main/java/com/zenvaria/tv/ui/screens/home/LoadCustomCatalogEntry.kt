/*
 * Loads the first page of one custom catalog while holding a permit from a shared semaphore. It
 * stores the resulting category in loadedById and its paging state in categoryPaginationStates. It
 * then passes the shared map to publishMergedThrottled.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.ui.screens.home.HomeViewModel.CategoryPaginationState
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun HomeViewModel.loadCustomCatalogEntry(
    catalogSemaphore: Semaphore,
    loadedById: ConcurrentHashMap<String, Category>,
    catalog: CatalogConfig,
    lastCustomCatalogPublishMs: Ref.LongRef,
    customIds: Set<String>,
    existingCustomById: Map<String, Category>,
    baseById: Map<String, Category>
) {
    // The load and the publish both run under one permit, so the semaphore's permit count limits
    // how many catalogs load at once.
    catalogSemaphore.withPermit {
        // A thrown failure becomes null and is then handled like an empty page.
        val firstPage = runCatching {
            mediaRepository.loadCustomCatalogPage(catalog, skip = 0, limit = catalogInitialLimit(catalog))
        }.getOrNull()

        if (firstPage == null || firstPage.items.isEmpty()) {
            // Empty or failed catalogs still get an entry, and hasMore is false, so no further
            // pages are requested.
            loadedById[catalog.id] = Category(id = catalog.id, title = catalog.title, items = emptyList())
            categoryPaginationStates[catalog.id] = CategoryPaginationState(nextSkip = 0, hasMore = false)
        } else {
            val category = withTop10CapIfNeeded(Category(id = catalog.id, title = catalog.title, items = firstPage.items))
            loadedById[catalog.id] = category
            // nextSkip is the item count after withTop10CapIfNeeded, so a returned category of 10
            // items makes the next page start at skip 10.
            categoryPaginationStates[catalog.id] = CategoryPaginationState(
                nextSkip = category.items.size,
                hasMore = firstPage.hasMore && !isHardCappedTop10Catalog(catalog.id)
            )
        }
        publishMergedThrottled(
            lastCustomCatalogPublishMs,
            customIds,
            loadedById,
            existingCustomById,
            baseById
        )
    }
}
