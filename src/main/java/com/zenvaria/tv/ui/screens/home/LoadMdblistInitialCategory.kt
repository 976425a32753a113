package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.Category

internal suspend fun HomeViewModel.loadMdblistInitialCategory(cfg: CatalogConfig): Category? {
    // The limit is 10 for hard-capped top 10 catalogs, otherwise 20; an empty page or any failure
    // yields null.
    val firstPage = try {
        mediaRepository.loadCustomCatalogPage(
            config = cfg,
            skip = 0,
            limit = if (isHardCappedTop10Catalog(cfg.id)) 10 else 20
        )
    } catch (e: Exception) {
        return null
    }
    return try {
        if (firstPage.items.isEmpty()) null else withTop10CapIfNeeded(
            Category(cfg.id, cfg.title, firstPage.items)
        )
    } catch (e: Exception) {
        null
    }
}
