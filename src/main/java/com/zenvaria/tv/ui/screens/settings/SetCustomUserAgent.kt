/*
 * Stores a custom user agent in a caller's preferences edit, or clears it when the text is blank.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.customUserAgentKey

internal fun SettingsViewModel.setCustomUserAgent(prefs: MutablePreferences, trimmed: String) {
    // Blank input removes the key instead of storing it, so the preference ends up absent rather
    // than empty.
    if (trimmed.isBlank()) {
        prefs.remove(customUserAgentKey)
    } else {
        prefs[customUserAgentKey] = trimmed
    }
}
