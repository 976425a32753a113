package com.zenvaria.tv.data.repository

import java.util.Locale

internal fun String.toDisplayTitle(): String {
    // Hyphens become spaces: "top-rated  movies" gives "Top Rated Movies".
    val normalized = this.replace('-', ' ').split(' ').filter { it.isNotBlank() }
    val result = normalized.joinToString(" ") { token ->
        token.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
    return if (result.isBlank()) "Custom Catalog" else result
}

/**
 * The user's saved catalogs (rows and collections) and where each is placed. Minimal here: Search
 * reads the saved list and its changes.
 */
@javax.inject.Singleton
class CatalogRepository @javax.inject.Inject constructor() {
    private val _catalogs = kotlinx.coroutines.flow.MutableStateFlow<List<com.zenvaria.tv.data.model.CatalogConfig>>(emptyList())
    val catalogs: kotlinx.coroutines.flow.StateFlow<List<com.zenvaria.tv.data.model.CatalogConfig>> = _catalogs

    suspend fun getCatalogs(): List<com.zenvaria.tv.data.model.CatalogConfig> = _catalogs.value
}
