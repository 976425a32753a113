/*
 * Stores whether subtitles are filtered by language as a boolean flag in the given preferences.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.applyFilterSubtitlesByLanguage(
    prefs: MutablePreferences,
    enabled: Boolean
) {
    prefs[filterSubtitlesByLanguageKey()] = enabled
}
