/*
 * Rebuilds the "my_watchlist" row whenever the watchlist contents change. Each emission reads the
 * watchlist preferences once and removes any existing watchlist row. It re-adds the row only when
 * the list is non-empty, not hidden and placed on HOME. The row is positioned relative to
 * continue-watching, and state is replaced only when the resulting list differs.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.repository.WATCHLIST_HIDDEN_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_SORT_ORDER_KEY
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class WatchlistItemsCollector(
    private val viewModel: HomeViewModel,
    private val launchScope: CoroutineScope,
) : FlowCollector<List<MediaItem>> {
    override suspend fun emit(watchlistItems: List<MediaItem>) {
        val currentCategories = viewModel._uiState.value.categories
        // Nothing is inserted into an empty category list; this emission is dropped without
        // reading preferences.
        if (currentCategories.isEmpty()) return

        val prefs = viewModel.context.settingsDataStore.data.first()
        val wlPlacement = prefs[WATCHLIST_PLACEMENT_KEY]
            ?.let { runCatching { CatalogPlacement.valueOf(it) }.getOrNull() }
            ?: CatalogPlacement.HOME
        // A missing or non-numeric sort order counts as 0.
        val wlSortOrder = prefs[WATCHLIST_SORT_ORDER_KEY]?.toIntOrNull() ?: 0
        val hideWatchlist = prefs[WATCHLIST_HIDDEN_KEY] ?: false
        val mutable = currentCategories.toMutableList()
        mutable.removeAll { it.id == "my_watchlist" }

        if (watchlistItems.isNotEmpty() && !hideWatchlist && wlPlacement == CatalogPlacement.HOME) {
            val category = Category(
                "my_watchlist",
                "My Watchlist",
                watchlistItems,
            )
            val cwIdx = mutable.indexOfFirst { it.id == "continue_watching" }
            val baseIdx = if (cwIdx >= 0) cwIdx + 1 else 0
            // Sort order is an offset after continue-watching: with [A, continue_watching, B] and
            // offset 1, the base is 2 and the row lands at 3, after B. Larger offsets are clamped,
            // so the row is appended.
            val insertIdx = (baseIdx + wlSortOrder).coerceIn(0, mutable.size)
            mutable.add(insertIdx, category)
        }

        if (mutable != currentCategories) {
            viewModel._uiState.value =
                viewModel._uiState.value.copy(
                    categories = mutable,
                )
        }
    }
}
