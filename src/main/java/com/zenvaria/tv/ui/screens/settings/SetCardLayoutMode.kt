/*
 * Stores the card layout mode string exactly as given; no checking happens in this function.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.setCardLayoutMode(
    prefs: MutablePreferences,
    normalized: String
) {
    prefs[cardLayoutModeKey()] = normalized
}
