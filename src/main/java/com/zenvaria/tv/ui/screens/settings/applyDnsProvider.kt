/*
 * Saves the DNS provider value under a repository-level key, without parsing or checking the
 * string here.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.dnsProviderKey

internal fun SettingsViewModel.applyDnsProvider(
    prefs: MutablePreferences,
    value: String
) {
    prefs[dnsProviderKey] = value
}
