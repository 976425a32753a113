package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind

/** Rules of the collection rails and tiles, and the addons collection templates install. */
object CollectionTemplateManifest {
    /**
     * A rail needs the group its tiles share; a tile needs that group and at least one source that
     * names an addon catalog (type and id).
     */
    fun isValidCollectionConfig(config: CatalogConfig): Boolean {
        if (config.collectionGroup.isNullOrBlank()) return false
        return when (config.kind) {
            CatalogKind.COLLECTION_RAIL -> true
            CatalogKind.COLLECTION -> config.collectionSources.isNotEmpty() && config.collectionSources.all {
                !it.addonCatalogType.isNullOrBlank() && !it.addonCatalogId.isNullOrBlank()
            }
            CatalogKind.CATALOG -> false
        }
    }

    /** Addon URLs installed for collection templates; no template installs one here. */
    fun autoInstalledAddonUrls(): List<String> = emptyList()
}
