/*
 * Converts each preferences snapshot into the three placement and sort settings and passes them
 * straight to the downstream collector.
 */
package com.zenvaria.tv.ui.screens.search

import androidx.datastore.preferences.core.Preferences
import com.zenvaria.tv.data.repository.CW_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_SORT_ORDER_KEY
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to (watchlist placement, continue-watching placement, watchlist sort order). */
class PlacementMapCollector(
    private val downstream: FlowCollector<Triple<String?, String?, String?>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A key that was never stored reads as null, so any slot of the triple may be null.
        val watchlistPlacement = value[WATCHLIST_PLACEMENT_KEY]
        val cwPlacement = value[CW_PLACEMENT_KEY]
        val watchlistSortOrder = value[WATCHLIST_SORT_ORDER_KEY]
        // This call suspends until the downstream collector has finished handling the triple.
        downstream.emit(Triple(watchlistPlacement, cwPlacement, watchlistSortOrder))
    }
}
