/*
 * DataStore edit block that writes the spoiler-blur flag under the key returned by
 * viewModel.spoilerBlurKey() when it runs.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SpoilerBlurEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[viewModel.spoilerBlurKey()] = enabled
    }
}
