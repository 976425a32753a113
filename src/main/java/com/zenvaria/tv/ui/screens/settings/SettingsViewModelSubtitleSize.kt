package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persist the subtitle size as given.
 */
internal fun MutablePreferences.setSubtitleSize(model: SettingsViewModel, next: String) {
    // Replaces the previous size unchecked; the key comes from the model on every call.
    this[model.subtitleSizeKey()] = next
}
