/*
 * DataStore edit block that writes the loading-stats flag under whatever key
 * viewModel.showLoadingStatsKey() returns at the moment it runs.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ShowLoadingStatsEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[viewModel.showLoadingStatsKey()] = enabled
    }
}
