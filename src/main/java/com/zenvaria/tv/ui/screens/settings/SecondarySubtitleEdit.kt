/*
 * DataStore edit block that writes the chosen language under whatever key
 * viewModel.secondarySubtitleKey() returns when the edit runs.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SecondarySubtitleEdit(
    private val viewModel: SettingsViewModel,
    private val language: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[viewModel.secondarySubtitleKey()] = language
    }
}
