/*
 * Stores the completion percent as a decimal string, so 90 becomes "90"; no range check is done
 * here.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.webhookCompletionPercentKey

internal fun SettingsViewModel.saveWebhookCompletionPercentEdit(prefs: MutablePreferences, clamped: Int) {
    prefs[webhookCompletionPercentKey] = clamped.toString()
}
