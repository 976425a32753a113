package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.util.THEME_KEY

/**
 * Persist the selected theme as given.
 */
internal fun MutablePreferences.setTheme(next: String) {
    // Uses a fixed key instead of one from the model, so every caller writes the same entry.
    this[THEME_KEY] = next
}
