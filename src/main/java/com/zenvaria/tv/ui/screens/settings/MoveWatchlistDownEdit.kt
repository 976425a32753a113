/*
 * Suspend edit function that writes the captured sort order as a decimal string under the
 * watchlist sort key.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.WATCHLIST_SORT_ORDER_KEY

internal class MoveWatchlistDownEdit(private val newOrder: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[WATCHLIST_SORT_ORDER_KEY] = newOrder.toString()
    }
}
