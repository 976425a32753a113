/*
 * Fetches deferred catalogs in concurrent batches and, after each batch that yields rows, writes
 * the merged category list into the UI state.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

internal suspend fun HomeViewModel.mergeDeferredCategories(
    scope: CoroutineScope,
    deferredBatch: List<CatalogConfig>
) {
    // Load deferred catalogs three at a time and merge each batch into the UI state.
    deferredBatch.chunked(3).forEach { chunk ->
        val loaded = chunk.map { cfg ->
            scope.async { loadCatalogCategory(cfg) }
        }.awaitAll().filterNotNull()
        // If every load in a batch failed or came back empty, the state is left untouched.
        if (loaded.isEmpty()) return@forEach
        val merged = _uiState.value.categories.toMutableList()
        loaded.forEach { cat ->
            val idx = merged.indexOfFirst { it.id == cat.id }
            // Matching ids are replaced in place, keeping their order, and new ids are appended,
            // so [A,B] plus B',C gives [A,B',C].
            if (idx >= 0) merged[idx] = cat else merged.add(cat)
        }
        _uiState.value = _uiState.value.copy(categories = merged)
    }
}
