/*
 * Publishes the size of each emitted LAN peer list to the UI state as the peer count, replacing
 * the earlier count.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.repository.LanPeer

import kotlinx.coroutines.flow.FlowCollector

class LanSyncPeersCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<List<LanPeer>> {
    override suspend fun emit(peers: List<LanPeer>) {
        viewModel._uiState.value = viewModel._uiState.value.copy(lanPeerCount = peers.size)

    }
}
