/*
 * Waits 2.2 s on low-RAM devices or 1.2 s otherwise, then re-resolves continue-watching items,
 * merges their resume data, caches them and publishes the new row to cwHolder. When the row is
 * visible and placed on home, it also goes into the UI state. A newer home load request aborts the
 * work at any checkpoint.
 */
package com.zenvaria.tv.ui.screens.home

import android.os.SystemClock
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.continueWatchingReload(requestId: Long) {
    if (requestId != loadHomeRequestId) return
    delay(if (isLowRamDevice) 2200L else 1200L)
    // Re-checked after each suspension so that a home load started meanwhile wins; an empty result
    // keeps the old row.
    if (requestId != loadHomeRequestId) return
    val freshCw = resolveContinueWatchingItemsStable(true)
    if (requestId != loadHomeRequestId) return
    if (freshCw.isEmpty()) return

    val mergedCw = mergeContinueWatchingResumeData(freshCw)
    val mergedMediaItems = mergedCw.map { item -> item.toMediaItem() }
    val freshCategory = Category("continue_watching", "Continue Watching", mergedMediaItems)
    freshCategory.items.forEach { mediaRepository.cacheItem(it) }
    lastContinueWatchingItems = freshCategory.items
    lastContinueWatchingUpdateMs = SystemClock.elapsedRealtime()
    cwHolder.update(freshCategory)

    // Replace the existing row, or insert it at its configured position
    if (!cachedCwHidden && cachedCwPlacement == CatalogPlacement.HOME) {
        val currentCats = _uiState.value.categories.toMutableList()
        val cwIdx = currentCats.indexOfFirst { it.id == "continue_watching" }
        if (cwIdx >= 0) {
            currentCats[cwIdx] = freshCategory
        } else {
            // For example, sort order 7 with 4 rows inserts at index 4, the end, and a negative
            // order inserts at index 0.
            val insertIdx = cachedCwSortOrder.coerceIn(0, currentCats.size)
            currentCats.add(insertIdx, freshCategory)
        }
        _uiState.value = _uiState.value.copy(categories = currentCats)
    }
}
