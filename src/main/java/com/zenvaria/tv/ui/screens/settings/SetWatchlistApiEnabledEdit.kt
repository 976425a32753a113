package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

private class SetWatchlistApiEnabledEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) {
    /**
     * Overwrites any value already stored under the view model's watchlist API key.
     */
    suspend operator fun invoke(it: MutablePreferences) { it[viewModel.watchlistApiEnabledKey] = enabled }
}
