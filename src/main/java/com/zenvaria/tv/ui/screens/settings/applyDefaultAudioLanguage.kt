/*
 * Writes the chosen default audio language into the given preferences, replacing any earlier
 * value.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.applyDefaultAudioLanguage(
    prefs: MutablePreferences,
    language: String
) {
    prefs[defaultAudioLanguageKey()] = language
}
