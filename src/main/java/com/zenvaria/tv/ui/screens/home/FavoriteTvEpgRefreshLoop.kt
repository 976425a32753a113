package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.favoriteTvEpgRefreshLoop() {
    refreshFavoriteTvEpg(false)

    // Retry while the favorite TV row has not shown up yet
    if (_uiState.value.categories.none { it.id == "favorite_tv" }) {
        delay(2000)
        refreshFavoriteTvEpg(false)
    }

    // Once the row exists, stop retrying; otherwise try one last time after eight seconds.
    if (_uiState.value.categories.any { it.id == "favorite_tv" }) return

    delay(8000)
    refreshFavoriteTvEpg(false)
}
