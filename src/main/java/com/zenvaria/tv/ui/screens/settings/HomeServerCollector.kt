/*
 * Copies each list of home server connections into the UI state and selects the first one, or null
 * when the list is empty.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.repository.HomeServerConnection

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class HomeServerCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<List<HomeServerConnection>> {
    override suspend fun emit(connections: List<HomeServerConnection>) {
        viewModel._uiState.update { it.copy(
            selectedHomeServer = connections.firstOrNull(),
            homeServerConnections = connections
        ) }

    }
}
