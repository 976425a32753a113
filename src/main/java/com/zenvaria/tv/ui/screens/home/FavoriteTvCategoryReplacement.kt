package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

/** In-place replacement of the favorite_tv category inside _uiState.value,
 *  published together with a snapshot of the now/next map. */
internal fun HomeViewModel.replaceFavoriteTvCategory(titled: Category) {
    val current = _uiState.value.categories.toMutableList()
    val idx = current.indexOfFirst { it.id == "favorite_tv" }
    // With no favorite_tv row, nothing is published, not even the now/next snapshot.
    if (idx >= 0) {
        current[idx] = titled
        _uiState.value = _uiState.value.copy(
            categories = current,
            iptvNowNextMap = iptvNowNextMap.toMap(),
        )
    }
}
