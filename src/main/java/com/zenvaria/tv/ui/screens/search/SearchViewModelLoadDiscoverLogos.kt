/*
 * Fetches logos in parallel for up to 60 distinct items across all rows, then merges them into the
 * UI state's logo map.
 */
package com.zenvaria.tv.ui.screens.search

import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal fun SearchViewModel.loadDiscoverLogos(categories: List<Category>) {
    viewModelScope.launch {
        val allItems = categories.flatMap { it.items }
            .distinctBy { "${it.mediaType}_${it.id}" }
            .take(60)
        val logos = allItems.map { item ->
            async { loadDiscoverLogo(item) }
        }.awaitAll().filterNotNull().toMap()
        // Merging keeps logos from earlier calls, and new entries win when keys clash.
        _uiState.value = _uiState.value.copy(
            discoverLogoUrls = _uiState.value.discoverLogoUrls + logos
        )
    }
}
