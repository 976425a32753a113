/*
 * Saves webhook URLs by writing their serialized form to the settings DataStore, then copying the
 * list into UI state.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.data.repository.WEBHOOK_URLS_KEY
import com.zenvaria.tv.data.repository.WebhookUrlConfig
import com.zenvaria.tv.data.repository.serializeWebhookUrlConfigs
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.update

internal suspend fun SettingsViewModel.saveWebhookUrls(urls: List<WebhookUrlConfig>) {
    val json = serializeWebhookUrlConfigs(urls)
    context.settingsDataStore.edit { prefs ->
        prefs[WEBHOOK_URLS_KEY] = json
    }
    // Runs only after the DataStore write finishes, so a failed edit leaves UI state unchanged.
    _uiState.update { it.copy(webhookUrls = urls) }
}
