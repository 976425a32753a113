package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * The caller picks the key, and any existing value under it is replaced.
 */
private fun saveLocalContinueWatchingJson(
    prefs: MutablePreferences,
    saveKey: Preferences.Key<String>,
    json: String
) {
    prefs[saveKey] = json
}
