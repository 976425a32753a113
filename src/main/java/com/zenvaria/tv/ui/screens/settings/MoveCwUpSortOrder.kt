/*
 * Stores newOrder under CW_SORT_ORDER_KEY as its decimal string, so 3 is saved as "3".
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.CW_SORT_ORDER_KEY

internal fun moveCwUpSortOrder(prefs: MutablePreferences, newOrder: Int) {
    prefs[CW_SORT_ORDER_KEY] = newOrder.toString()
}
