/*
 * Rebuilds the "my_watchlist" row when watchlist preferences change, using the repository's
 * current items rather than waiting for a new item emission. It parses placement, sort order and
 * hidden flag, defaulting to HOME, 0 and false. It then drops any existing watchlist row and
 * re-inserts it after continue-watching under the same rules as the item-driven path. Finally it
 * writes the new list into state.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.datastore.preferences.core.Preferences
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.repository.WATCHLIST_HIDDEN_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_SORT_ORDER_KEY
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class WatchlistPrefsCollector(
    private val viewModel: HomeViewModel,
    private val launchScope: CoroutineScope,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        val newPlacement = prefs[WATCHLIST_PLACEMENT_KEY]
            ?.let { runCatching { CatalogPlacement.valueOf(it) }.getOrNull() }
            ?: CatalogPlacement.HOME
        val newSortOrder = prefs[WATCHLIST_SORT_ORDER_KEY]?.toIntOrNull() ?: 0
        val newHidden = prefs[WATCHLIST_HIDDEN_KEY] ?: false
        val items = viewModel.watchlistRepository.watchlistItems.value
        val currentCategories = viewModel._uiState.value.categories
        // The preferences are parsed before this check, but an empty category list still ends the
        // emission with no state change.
        if (currentCategories.isEmpty()) return

        val mutable = currentCategories.toMutableList()
        mutable.removeAll { it.id == "my_watchlist" }
        if (items.isNotEmpty() && !newHidden && newPlacement == CatalogPlacement.HOME) {
            val category = Category("my_watchlist", "My Watchlist", items)
            val cwIdx = mutable.indexOfFirst { it.id == "continue_watching" }
            val baseIdx = if (cwIdx >= 0) cwIdx + 1 else 0
            // Without a continue-watching row the offset counts from 0, so a sort of 2 on [A, B,
            // C] puts the row at index 2.
            val insertIdx = (baseIdx + newSortOrder).coerceIn(0, mutable.size)
            mutable.add(insertIdx, category)
        }

        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                categories = mutable,
            )
    }
}
