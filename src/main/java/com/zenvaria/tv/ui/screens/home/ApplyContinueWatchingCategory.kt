/*
 * Installs a freshly built Continue Watching category into the home UI state. When no hero is
 * shown yet, the first item becomes the hero, and logo preloading and detail hydration are
 * deferred while startup is still settling. The category is then recorded, timestamped and passed
 * to cwHolder. After that, the settings decide whether the row is placed, replaced or removed in
 * the category list.
 */
package com.zenvaria.tv.ui.screens.home

import android.os.SystemClock
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.repository.CW_HIDDEN_KEY
import com.zenvaria.tv.data.repository.CW_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.CW_SORT_ORDER_KEY
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlin.ranges.coerceIn

internal suspend fun HomeViewModel.applyContinueWatchingCategory(
    firstCwItem: MediaItem?,
    cwHeroLogoUrl: String?,
    continueWatchingCategory: Category
) {
    // An existing hero is never replaced here; only an empty hero slot is filled.
    if (firstCwItem != null && _uiState.value.heroItem == null) {
        cwHeroLogoUrl?.let { url ->
            if (isStartupSettling()) {
                scheduleStartupImageWarmup(urls = listOf(url))
            } else {
                preloadLogoImages(urls = listOf(url), maxCount = 1)
            }
        }
        mediaRepository.cacheItem(firstCwItem)
        _uiState.value = _uiState.value.copy(
            heroItem = firstCwItem,
            heroLogoUrl = cwHeroLogoUrl
        )
        if (isStartupSettling()) {
            scheduleStartupHeroHydration(firstCwItem)
        } else {
            hydrateHeroDetailsIfNeeded(firstCwItem)
        }
    }

    lastContinueWatchingItems = continueWatchingCategory.items
    lastContinueWatchingUpdateMs = SystemClock.elapsedRealtime()
    cwHolder.update(continueWatchingCategory)

    // Reads one snapshot of the settings; a stored placement name that is not a valid enum value
    // falls back to HOME through runCatching.
    val cwPrefsForPlacement = context.settingsDataStore.data.first()
    val cwPlacementForPlacement = cwPrefsForPlacement.get(CW_PLACEMENT_KEY)
        ?.let { runCatching { CatalogPlacement.valueOf(it) }.getOrNull() }
        ?: CatalogPlacement.HOME
    val cwHiddenForPlacement = cwPrefsForPlacement.get(CW_HIDDEN_KEY) ?: false
    val cwSortOrderForPlacement = cwPrefsForPlacement.get(CW_SORT_ORDER_KEY)?.toIntOrNull() ?: 0
    val updatedAll = _uiState.value.categories.toMutableList()
    val existingCwIndex = updatedAll.indexOfFirst { it.id == "continue_watching" }
    if (!cwHiddenForPlacement && cwPlacementForPlacement == CatalogPlacement.HOME) {
        if (existingCwIndex >= 0) {
            updatedAll[existingCwIndex] = continueWatchingCategory
        } else {
            // The saved sort order is clamped to the list bounds, so order 7 with 3 categories
            // inserts at index 3 (the end), and a negative order inserts at 0.
            val insertIndex = cwSortOrderForPlacement.coerceIn(0, updatedAll.size)
            updatedAll.add(insertIndex, continueWatchingCategory)
        }
    } else if (existingCwIndex >= 0) {
        updatedAll.removeAt(existingCwIndex)
    }
    _uiState.value = _uiState.value.copy(categories = updatedAll)
}
