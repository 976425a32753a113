/*
 * Stores the Trakt client secret, trimmed of surrounding whitespace, under its key in the given
 * mutable preferences.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.USER_TRAKT_CLIENT_SECRET

internal fun SettingsViewModel.saveTraktClientSecretEdit(prefs: MutablePreferences, secret: String) {
    prefs[USER_TRAKT_CLIENT_SECRET] = secret.trim()
}
