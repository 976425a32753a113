package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

/**
 * Adds the cameras row, or replaces it if it is already there.
 * A new row goes right after the last of the favorite TV, watchlist and
 * continue watching rows, or at the top if none of them is present.
 */
internal fun HomeViewModel.addCamerasRow(category: Category) {
    val current = _uiState.value.categories.toMutableList()
    val existingIndex = current.indexOfFirst { it.id == "cameras" }
    if (existingIndex < 0) {
        val favoriteTvIdx = current.indexOfFirst { it.id == "favorite_tv" }
        val watchlistIdx = current.indexOfFirst { it.id == "my_watchlist" }
        val continueIdx = current.indexOfFirst { it.id == "continue_watching" }
        // The anchor is the largest index found, so the row lands after whichever of the three
        // rows comes last; with indices 0 and 2 it goes in at 3.
        val anchor = listOf(favoriteTvIdx, watchlistIdx, continueIdx)
            .filter { it >= 0 }
            .maxOrNull()
        val insertAt = if (anchor != null) anchor + 1 else 0
        current.add(insertAt, category)
    } else {
        // Replacing in place keeps the row's current position.
        current[existingIndex] = category
    }
    _uiState.value = _uiState.value.copy(categories = current)
}
