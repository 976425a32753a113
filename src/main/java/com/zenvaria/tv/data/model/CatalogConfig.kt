package com.zenvaria.tv.data.model

data class CatalogConfig(
    val id: String,
    val title: String,
    val sourceType: CatalogSourceType,
    val sourceUrl: String? = null,
    val sourceRef: String? = null,
    val kind: CatalogKind = CatalogKind.CATALOG,
    val placement: CatalogPlacement = CatalogPlacement.HOME,
    val isHidden: Boolean = false,
    val isPreinstalled: Boolean = false,
    val collectionGroup: String? = null,
    val collectionSources: List<CollectionSourceConfig> = emptyList()
) {
    /** Row-layout key of this catalog's home row; home rows use "home:<category id>" and a catalog's row id is its id. */
    fun catalogueLayoutRowKey(): String = "home:$id"
}

/** One addon catalog feeding a collection. */
data class CollectionSourceConfig(
    val addonCatalogType: String? = null,
    val addonCatalogId: String? = null,
    val addonId: String? = null
)
