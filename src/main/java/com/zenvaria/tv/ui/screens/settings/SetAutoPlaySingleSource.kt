/*
 * Records whether single-source auto-play is enabled, inside a mutable preferences edit owned by
 * the caller.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.setAutoPlaySingleSource(prefs: MutablePreferences, enabled: Boolean) {
    prefs[autoPlaySingleSourceKey()] = enabled
}
