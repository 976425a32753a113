/*
 * Writes true under autoPlayNextKey() into the given mutable preferences.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.loadAutoPlayNextDefault(prefs: MutablePreferences) {
    prefs[autoPlayNextKey()] = true
}
