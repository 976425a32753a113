/*
 * Writes the given minimum-quality string into a caller-supplied preferences edit, with no
 * validation here.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.setAutoPlayMinQuality(prefs: MutablePreferences, normalized: String) {
    prefs[autoPlayMinQualityKey()] = normalized
}
