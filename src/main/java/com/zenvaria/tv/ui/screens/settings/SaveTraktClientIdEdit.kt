/*
 * Stores the Trakt client id, trimmed of surrounding whitespace, in the given mutable preferences.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.USER_TRAKT_CLIENT_ID

internal fun SettingsViewModel.saveTraktClientIdEdit(prefs: MutablePreferences, id: String) {
    prefs[USER_TRAKT_CLIENT_ID] = id.trim()
}
