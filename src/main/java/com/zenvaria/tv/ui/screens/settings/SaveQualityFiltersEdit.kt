/*
 * Serializes the filter list to a JSON string with the view model's Gson and stores it under the
 * quality filters key.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.qualityFiltersKey
import com.zenvaria.tv.data.model.QualityFilterConfig

internal fun SettingsViewModel.saveQualityFiltersEdit(prefs: MutablePreferences, filters: List<QualityFilterConfig>) {
    prefs[qualityFiltersKey] = gson.toJson(filters)
}
