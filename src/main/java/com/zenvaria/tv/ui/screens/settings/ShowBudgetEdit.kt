/*
 * DataStore edit block that writes the show-budget flag under the key returned by
 * viewModel.showBudgetKey() when the edit runs.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ShowBudgetEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[viewModel.showBudgetKey()] = enabled
    }
}
