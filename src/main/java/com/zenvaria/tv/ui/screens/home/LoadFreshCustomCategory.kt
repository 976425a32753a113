package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The shared semaphore limits how many custom catalog fetches run at once.
 */
internal suspend fun HomeViewModel.loadFreshCustomCategory(
    cfg: CatalogConfig,
    customSemaphore: Semaphore
): Category? = customSemaphore.withPermit {
    val page = try {
        mediaRepository.loadCustomCatalogPage(
            config = cfg,
            skip = 0,
            limit = catalogInitialLimit(cfg)
        )
    } catch (e: Exception) {
        // A failed fetch yields null even for addon and home server catalogs.
        return@withPermit null
    }
    try {
        when {
            page.items.isNotEmpty() -> {
                val category = withTop10CapIfNeeded(Category(cfg.id, cfg.title, page.items))
                // Paging resumes after the items kept by the cap step; hard-capped top 10 catalogs
                // never page further.
                categoryPaginationStates[cfg.id] = HomeViewModel.CategoryPaginationState(
                    category.items.size,
                    page.hasMore && !isHardCappedTop10Catalog(cfg.id)
                )
                category
            }
            // Addon and home server catalogs keep an empty row instead of disappearing.
            cfg.sourceType == CatalogSourceType.ADDON ||
                cfg.sourceType == CatalogSourceType.HOME_SERVER -> Category(
                cfg.id,
                cfg.title,
                emptyList()
            )
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}
