package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persist the subtitle colour as given.
 */
internal fun MutablePreferences.setSubtitleColor(model: SettingsViewModel, next: String) {
    // No check is made here; any string, even an empty one, replaces the previous colour.
    this[model.subtitleColorKey()] = next
}
