/*
 * Writes a new pinned-app list to the settings DataStore and then puts the same list into the
 * settings screen's UI state, so the two stay in step.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.edit

import com.zenvaria.tv.util.settingsDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class PinnedAppsUpdate(
    private val packages: List<String>,
    private val viewModel: SettingsViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Pinned apps are persisted as a comma-separated package list
        val value = packages.joinToString(",")
        // DataStore is written before the UI state, so if this edit throws, the state update is
        // skipped and the screen keeps its old list; for example, [a, b] is stored as a,b.
        viewModel.context.settingsDataStore.edit(SetPinnedAppsEdit(value))
        viewModel._uiState.update { it.copy(pinnedApps = packages) }
    }
}
