package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

private class SetWebhookEnabledEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) {
    /**
     * Overwrites any value already stored under the view model's webhook key.
     */
    suspend operator fun invoke(it: MutablePreferences) { it[viewModel.webhookEnabledKey] = enabled }
}
