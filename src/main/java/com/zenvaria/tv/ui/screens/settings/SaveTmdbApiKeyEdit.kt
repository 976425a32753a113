/*
 * Stores the user's TMDB API key, trimmed of surrounding whitespace, under its preference key.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.USER_TMDB_API_KEY

internal fun SettingsViewModel.saveTmdbApiKeyEdit(prefs: MutablePreferences, key: String) {
    prefs[USER_TMDB_API_KEY] = key.trim()
}
