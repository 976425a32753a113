/*
 * For each emitted addon list, syncs catalogs, copies the list into the view model's UI state,
 * then stores the group-blacklist flag and default path taken from enabled addons' manifests.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.data.model.Addon
import com.zenvaria.tv.data.repository.DISPATCHARR_BLACKLIST_PATH_KEY
import com.zenvaria.tv.data.repository.GROUP_BLACKLIST_ENABLED_KEY
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ObserveAddonsCollector(
    private val scope: CoroutineScope,
    private val viewModel: SettingsViewModel
) : FlowCollector<List<Addon>> {
    override suspend fun emit(value: List<Addon>) {
        // Sync failures are swallowed, so the state and settings steps still run.
        runCatching {
            viewModel.catalogRepository.syncAddonCatalogs(value)
        }
        if (viewModel._uiState.value.addons != value) {
            viewModel._uiState.update { it.copy(addons = value) }
        }

        // Auto-detect group_blacklist extension and set the flag
        val hasGroupBlacklist = value.any { it.isEnabled && it.manifest?.xadarr?.extensions?.contains("group_blacklist") == true }
        // Written on every emission, so the flag turns false once no enabled addon declares the
        // extension.
        viewModel.context.settingsDataStore.edit { prefs ->
            prefs[GROUP_BLACKLIST_ENABLED_KEY] = hasGroupBlacklist
        }

        // Seed default blacklist path from addon manifest (only if user hasn't set one)
        if (hasGroupBlacklist) {
            // Only the first enabled match is used; if it lacks a default path, later matches are
            // not checked.
            val defaultPath = value.firstOrNull {
                it.isEnabled && it.manifest?.xadarr?.extensions?.contains("group_blacklist") == true
            }?.manifest?.xadarr?.groupBlacklist?.defaultPath
            if (!defaultPath.isNullOrBlank()) {
                viewModel.context.settingsDataStore.edit { prefs ->
                    if (prefs[DISPATCHARR_BLACKLIST_PATH_KEY].isNullOrBlank()) {
                        prefs[DISPATCHARR_BLACKLIST_PATH_KEY] = defaultPath
                    }
                }
            }
        }
    }
}
