/*
 * Shows, replaces or removes the continue_watching row in the home category list, depending on
 * whether it is hidden and placed on HOME.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category

internal fun HomeViewModel.applyContinueWatchingPlacement(
    isCwHidden: Boolean,
    cwPlacement: CatalogPlacement,
    continueWatchingCategory: Category,
) {
    val current = _uiState.value.categories.toMutableList()
    val cwIdx = current.indexOfFirst { it.id == "continue_watching" }
    // A hidden row or any placement other than HOME removes the row; if it is already absent, the
    // list is republished unchanged.
    if (isCwHidden || cwPlacement != CatalogPlacement.HOME) {
        if (cwIdx >= 0) current.removeAt(cwIdx)
    } else if (cwIdx >= 0) {
        // Replace the existing row in place so it keeps its position.
        current[cwIdx] = continueWatchingCategory
    } else {
        // The cached sort order is clamped to the list bounds, so an order of 9 with 4 rows
        // inserts at index 4, the end.
        current.add(cachedCwSortOrder.coerceIn(0, current.size), continueWatchingCategory)
    }
    _uiState.value = _uiState.value.copy(
        categories = current,
    )
}
