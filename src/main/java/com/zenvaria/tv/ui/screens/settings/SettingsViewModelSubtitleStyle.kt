package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persist the subtitle style as given.
 */
internal fun MutablePreferences.setSubtitleStyle(model: SettingsViewModel, next: String) {
    // Nothing here limits the value to known styles; the prior entry is replaced outright.
    this[model.subtitleStyleKey()] = next
}
