/*
 * Preference edit, typed as a suspend MutablePreferences function, that writes one fixed
 * webhook-enabled boolean under the view model's key.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetWebhookEnabledEdit(
    private val viewModel: SettingsViewModel,
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) { prefs[viewModel.webhookEnabledKey] = enabled }
}
