/*
 * Stores the URL, trimmed of surrounding whitespace, under the Frigate URL key in the given
 * preferences.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.FRIGATE_URL_KEY

internal fun SettingsViewModel.saveFrigateUrlEdit(prefs: MutablePreferences, url: String) {
    prefs[FRIGATE_URL_KEY] = url.trim()
}
