package com.zenvaria.tv.ui.screens.settings

import kotlinx.coroutines.flow.FlowCollector

class ProfileChangesCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(profileId: String?) {
        // A repeated emission of the same id, including null, skips the reload.
        if (viewModel.observedProfileId == profileId) return
        viewModel.observedProfileId = profileId
        // Treat the next IPTV config emission as the first one for the newly selected profile.
        viewModel.hasObservedIptvConfig = false
        // Clearing the signature makes the next IPTV emission set a fresh baseline instead of
        // comparing against the previous profile's config.
        viewModel.lastObservedIptvConfigSignature = null
        // Full settings reload on profile change
        viewModel.loadSettings()

    }
}
