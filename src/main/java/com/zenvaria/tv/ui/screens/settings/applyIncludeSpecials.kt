/*
 * Stores the include-specials choice as a boolean flag in the given preferences.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsViewModel.applyIncludeSpecials(
    prefs: MutablePreferences,
    enabled: Boolean
) {
    prefs[includeSpecialsKey()] = enabled
}
