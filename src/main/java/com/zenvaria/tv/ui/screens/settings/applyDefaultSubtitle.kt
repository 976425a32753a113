/*
 * Writes the default subtitle language and records the change time as decimal text, so readers
 * must parse it back to a Long.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.applyDefaultSubtitle(
    prefs: MutablePreferences,
    language: String,
    changedAt: Long
) {
    prefs[defaultSubtitleKey()] = language
    prefs[subtitleSettingsUpdatedAtKey()] = changedAt.toString()
}
