package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persist the webhook interval as an integer string.
 */
internal fun MutablePreferences.setWebhookInterval(model: SettingsViewModel, next: Int) {
    // Written as decimal text, so 15 is stored as "15"; zero and negatives are written unchanged.
    this[model.webhookIntervalKey] = next.toString()
}
