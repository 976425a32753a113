package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persist the subtitle offset as given.
 */
internal fun MutablePreferences.setSubtitleOffset(model: SettingsViewModel, next: String) {
    // Stored as text rather than a number, so readers must parse it and handle malformed offsets.
    this[model.subtitleOffsetKey()] = next
}
