package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<String> {
    override suspend fun emit(profileId: String) {
        val previous = viewModel.activeRuntimeProfileId
        if (previous == null) {
            // First emission: only remember the active profile.
            viewModel.activeRuntimeProfileId = profileId
            return
        }
        // Re-emitting the current profile does nothing, so the reset and reload below run only
        // when the id actually changes.
        if (previous == profileId) return

        // Real profile switch: drop the previous profile's runtime state and
        // reload home content for the new profile.
        viewModel.resetProfileRuntimeState(profileId)
        viewModel.loadHomeData()
        viewModel.refreshContinueWatchingOnly(forceSync = true)
        viewModel.launchServerResumeFetch()
        viewModel.startEpgRefreshTimer()
    }
}
