/*
 * Reflects each IPTV config into the settings UI state and decides when to reload live channels in
 * the background. The first emission after hasObservedIptvConfig is cleared, as
 * ProfileChangesCollector does, records a baseline and loads channels only if a source is set,
 * nothing is loaded and no load is running. Later emissions compare syncSignature() with the
 * stored one, so only a changed config that has a source triggers refreshIptv. A config with no
 * source clears the counts and messages instead.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.repository.IptvConfig

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class IptvConfigCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<IptvConfig> {
    override suspend fun emit(config: IptvConfig) {
        val existing = viewModel._uiState.value
        // The state is written only when a shown field differs, so an identical config emits no
        // new UI state.
        if (
            existing.iptvM3uUrl != config.m3uUrl ||
            existing.iptvEpgUrl != config.epgUrl ||
            existing.iptvStalkerUrl != config.stalkerPortalUrl ||
            existing.iptvStalkerMac != config.stalkerMacAddress ||
            existing.iptvPlaylists != config.playlists
        ) {
            viewModel._uiState.update { it.copy(
                iptvM3uUrl = config.m3uUrl,
                iptvEpgUrl = config.epgUrl,
                iptvPlaylists = config.playlists,
                iptvStalkerUrl = config.stalkerPortalUrl,
                iptvStalkerMac = config.stalkerMacAddress
            ) }
        }

        // First emission: remember the config and load channels if none are loaded yet.
        if (!viewModel.hasObservedIptvConfig) {
            viewModel.hasObservedIptvConfig = true
            viewModel.lastObservedIptvM3u = config.m3uUrl
            viewModel.lastObservedStalkerUrl = config.stalkerPortalUrl
            viewModel.lastObservedIptvConfigSignature = config.syncSignature()
            // A source counts if the M3U or Stalker URL is non-blank or an enabled playlist has a
            // non-blank M3U URL; a disabled playlist alone does not count.
            val hasAnyIptvConfig = config.m3uUrl.isNotBlank() ||
                config.stalkerPortalUrl.isNotBlank() ||
                config.playlists.any { it.enabled && it.m3uUrl.isNotBlank() }
            if (!hasAnyIptvConfig) {
                // Clear IPTV state left over from a previous config
                viewModel._uiState.update { it.copy(
                    iptvChannelCount = 0, iptvProgrammeCount = 0,
                    iptvError = null, iptvStatusMessage = null
                ) }
            } else if (hasAnyIptvConfig && viewModel.iptvLoadJob?.isActive != true && viewModel._uiState.value.iptvChannelCount == 0) {
                // Proactively warm Live Channels cache in the background.
                viewModel.refreshIptv(announceResult = false, includeEpg = false)
            }
            // Returning keeps the first emission from also being compared against the baseline it
            // just stored.
            return
        }

        val hasAnyIptvConfig = config.m3uUrl.isNotBlank() ||
            config.stalkerPortalUrl.isNotBlank() ||
            config.playlists.any { it.enabled && it.m3uUrl.isNotBlank() }
        val currentIptvConfigSignature = config.syncSignature()
        if (hasAnyIptvConfig && currentIptvConfigSignature != viewModel.lastObservedIptvConfigSignature) {
            viewModel.lastObservedIptvM3u = config.m3uUrl
            viewModel.lastObservedStalkerUrl = config.stalkerPortalUrl
            viewModel.lastObservedIptvConfigSignature = currentIptvConfigSignature
            // Config changed: reload channels in the background unless a load is already running.
            if (viewModel.iptvLoadJob?.isActive != true) {
                viewModel.refreshIptv(announceResult = false, includeEpg = false)
            }
        } else if (!hasAnyIptvConfig) {
            // The signature is stored even with no source, so the next config is compared against
            // this empty one.
            viewModel.lastObservedIptvM3u = ""
            viewModel.lastObservedStalkerUrl = ""
            viewModel.lastObservedIptvConfigSignature = currentIptvConfigSignature
            viewModel._uiState.update { it.copy(
                iptvChannelCount = 0,
                iptvProgrammeCount = 0,
                iptvError = null,
                iptvStatusMessage = null
            ) }
        }
    }
}
