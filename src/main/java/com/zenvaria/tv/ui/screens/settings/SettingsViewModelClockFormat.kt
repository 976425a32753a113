package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persist the home-screen clock format as given.
 */
internal fun MutablePreferences.setClockFormat(model: SettingsViewModel, next: String) {
    // Overwrites any stored value without validation, so readers must cope with unexpected
    // formats.
    this[model.clockFormatKey()] = next
}
