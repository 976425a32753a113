/*
 * Suspend edit that writes the captured order as a decimal string under the watchlist sort key,
 * just as the down edit does.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.WATCHLIST_SORT_ORDER_KEY

internal class MoveWatchlistUpEdit(private val newOrder: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[WATCHLIST_SORT_ORDER_KEY] = newOrder.toString()
    }
}
