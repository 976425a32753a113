/*
 * Builds browse rows from the Search-tab catalogs in list order and appends them to the caller's
 * list. Collection rails are built against all catalogs, and every other catalog is loaded through
 * the repository.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.repository.loadCustomCatalog

/** Adds a row for each Search-tab catalog; catalogs that fail to load are skipped. */
internal suspend fun SearchViewModel.loadBrowseCategoryRows(
    searchCatalogs: List<CatalogConfig>,
    allCatalogs: List<CatalogConfig>,
    categories: MutableList<Category>
) {
    searchCatalogs.forEach { cfg ->
        if (cfg.kind == CatalogKind.COLLECTION_RAIL) {
            buildCollectionTileRow(cfg, allCatalogs)?.let { categories.add(it) }
        } else {
            // Any exception or null result adds no row, so one bad catalog doesn't stop the rest.
            runCatching { mediaRepository.loadCustomCatalog(cfg, 40) }
                .getOrNull()
                ?.let { categories.add(it) }
        }
    }
}
