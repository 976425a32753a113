/*
 * Stores the CW hidden flag in a preferences edit supplied by the caller.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.CW_HIDDEN_KEY

internal fun SettingsViewModel.setCwHidden(prefs: MutablePreferences, hidden: Boolean) {
    prefs[CW_HIDDEN_KEY] = hidden
}
