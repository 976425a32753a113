/*
 * Builds the home screen's collection rows: each visible, valid rail config that has a collection
 * group becomes one row holding the visible, valid tile configs of the same group. Tiles are
 * gathered once, then matched against each rail in turn.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.repository.CollectionTemplateManifest

internal fun HomeViewModel.buildCollectionRows(savedCatalogs: List<CatalogConfig>): List<HomeCollectionRow> {
    // Tiles follow the same exclusions as rails, so a hidden tile, or one placed in DISCOVER or
    // SEARCH, never appears inside any row.
    val enabledCollectionTiles = savedCatalogs.filter { cfg ->
        !cfg.isHidden &&
            cfg.placement != CatalogPlacement.DISCOVER &&
            cfg.placement != CatalogPlacement.SEARCH &&
            isCollectionTileConfig(cfg) &&
            CollectionTemplateManifest.isValidCollectionConfig(cfg)
    }
    // Rows keep the order of their rails in savedCatalogs.
    return savedCatalogs
        .mapNotNull { cfg ->
            if (
                cfg.isHidden ||
                cfg.placement == CatalogPlacement.DISCOVER ||
                cfg.placement == CatalogPlacement.SEARCH ||
                !isCollectionRailConfig(cfg) ||
                !CollectionTemplateManifest.isValidCollectionConfig(cfg)
            ) {
                return@mapNotNull null
            }
            // A rail without a group has nothing to match and yields no row.
            val groupId = cfg.collectionGroup ?: return@mapNotNull null
            val members = enabledCollectionTiles.filter { it.collectionGroup == groupId }
            // Members keep saved order; for example, rail group "a" with tiles grouped a, b, a
            // gives one row of two tiles, while a group with no tiles gives no row.
            if (members.isEmpty()) null else HomeCollectionRow(collectionRowId(groupId), cfg.title, members)
        }
}
