package com.zenvaria.tv.data.model

/** Where a catalog row is shown. Stored by constant name, so renaming a constant orphans saved values. */
enum class CatalogPlacement {
    HOME,
    DISCOVER,
    SEARCH
}

enum class CatalogSourceType {
    TRAKT,
    MDBLIST,
    ADDON,
    PREINSTALLED,
    HOME_SERVER
}

/** CATALOG is a plain row; COLLECTION is a collection tile; COLLECTION_RAIL groups tiles into a row. */
enum class CatalogKind {
    CATALOG,
    COLLECTION,
    COLLECTION_RAIL
}

enum class CollectionTileShape {
    POSTER,
    LANDSCAPE
}

enum class CollectionGroupKind {
    GENRE
}
