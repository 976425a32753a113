/*
 * Stores the port as its decimal string under the watchlist API port key, so 8080 becomes "8080".
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.watchlistApiPortKey

internal fun SettingsViewModel.saveWatchlistApiPortEdit(prefs: MutablePreferences, clamped: Int) {
    prefs[watchlistApiPortKey] = clamped.toString()
}
