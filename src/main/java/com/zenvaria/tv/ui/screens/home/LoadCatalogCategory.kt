/*
 * Loads a catalog's first page as a Category, or null when the page is empty or loading throws.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.Category

internal suspend fun HomeViewModel.loadCatalogCategory(cfg: CatalogConfig): Category? {
    return try {
        // Hard-capped top 10 catalogs only need their first ten entries.
        val firstPage = mediaRepository.loadCustomCatalogPage(
            config = cfg,
            skip = 0,
            limit = if (isHardCappedTop10Catalog(cfg.id)) 10 else 20
        )
        // An empty page gives null so callers can drop the row instead of showing it empty.
        if (firstPage.items.isEmpty()) null
        else withTop10CapIfNeeded(Category(cfg.id, cfg.title, firstPage.items))
    } catch (e: Exception) {
        null
    }
}
