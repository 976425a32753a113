/*
 * DataStore edit block that writes the trailer auto-play flag under whatever key
 * viewModel.trailerAutoPlayKey() returns at the moment it runs.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class TrailerAutoPlayEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[viewModel.trailerAutoPlayKey()] = enabled
    }
}
