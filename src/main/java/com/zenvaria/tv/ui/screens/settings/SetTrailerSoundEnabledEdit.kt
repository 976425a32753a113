package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTrailerSoundEnabledEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    /**
     * Stores one fixed trailer-sound flag as a suspend (MutablePreferences) -> Unit, so the object
     * can be passed wherever such a preference edit block is expected.
     */
    override suspend fun invoke(prefs: MutablePreferences) { prefs[viewModel.trailerSoundEnabledKey()] = enabled }
}
