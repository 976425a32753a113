/*
 * Writes the auto-play-next flag into preferences that the caller is already editing.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.setAutoPlayNext(prefs: MutablePreferences, enabled: Boolean) {
    prefs[autoPlayNextKey()] = enabled
}
