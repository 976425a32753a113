/*
 * Fills the home state with the given categories and hero only when no categories are shown yet,
 * clearing the loading flags and any error; otherwise it changes nothing.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem

internal fun HomeViewModel.applyHeroFallback(
    categories: List<Category>,
    heroItem: MediaItem?,
    heroLogoUrl: String?
) {
    if (_uiState.value.categories.isEmpty()) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            isInitialLoad = false,
            categories = categories,
            error = null,
            heroItem = heroItem,
            heroLogoUrl = heroLogoUrl
        )
    }
}
