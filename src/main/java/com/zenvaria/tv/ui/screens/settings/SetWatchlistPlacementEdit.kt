package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.model.CatalogPlacement

/**
 * Records the watchlist catalog placement as text under the view model's placement key when
 * invoked on MutablePreferences.
 */
internal class SetWatchlistPlacementEdit(
    private val viewModel: SettingsViewModel,
    private val placement: CatalogPlacement
) {
    /**
     * Stores the enum constant's name, so renaming a CatalogPlacement constant changes the stored
     * text.
     */
    suspend operator fun invoke(prefs: MutablePreferences) { prefs[viewModel.watchlistPlacementKey] = placement.name }
}
