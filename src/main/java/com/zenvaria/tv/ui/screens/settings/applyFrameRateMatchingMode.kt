/*
 * Stores the frame rate matching mode string exactly as passed, with no further normalizing done
 * here.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.applyFrameRateMatchingMode(
    prefs: MutablePreferences,
    normalized: String
) {
    prefs[frameRateMatchingModeKey()] = normalized
}
