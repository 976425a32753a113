package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

private class SetTrailerSoundEnabledEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) {
    /**
     * The key comes from a function call on the view model, fetched on each edit.
     */
    suspend operator fun invoke(it: MutablePreferences) { it[viewModel.trailerSoundEnabledKey()] = enabled }
}
