/*
 * Saves the content language under two keys in one edit, so both hold the same value afterwards.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.util.LAST_APP_LANGUAGE_KEY

internal fun SettingsViewModel.setContentLanguage(prefs: MutablePreferences, lang: String) {
    prefs[contentLanguageKey()] = lang
    // Mirror to the global last-app-language key
    prefs[LAST_APP_LANGUAGE_KEY] = lang
}
