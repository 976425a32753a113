/*
 * Saves the placement as its enum constant name, so renaming a constant would leave previously
 * stored values unmatched.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.repository.CW_PLACEMENT_KEY

internal fun SettingsViewModel.setCwPlacement(prefs: MutablePreferences, placement: CatalogPlacement) {
    prefs[CW_PLACEMENT_KEY] = placement.name
}
