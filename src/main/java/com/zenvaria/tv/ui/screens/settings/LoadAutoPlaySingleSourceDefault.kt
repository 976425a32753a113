/*
 * Writes true under autoPlaySingleSourceKey() into the given mutable preferences.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.loadAutoPlaySingleSourceDefault(prefs: MutablePreferences) {
    prefs[autoPlaySingleSourceKey()] = true
}
