/*
 * Saves the Stalker portal URL and MAC address, syncs to the cloud, then reloads IPTV, including
 * the Stalker source. If either value is blank, an error toast is shown instead.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.ui.components.ToastType
import kotlinx.coroutines.flow.update

internal suspend fun SettingsViewModel.saveStalkerConfigAction(portalUrl: String, macAddress: String) {
    // Values are not trimmed, so surrounding spaces on non-blank input reach the repository.
    if (portalUrl.isBlank() || macAddress.isBlank()) {
        _uiState.update { it.copy(
            toastMessage = "Portal URL and MAC address are required",
            toastType = ToastType.ERROR
        ) }
        return
    }
    iptvRepository.saveStalkerConfig(portalUrl, macAddress)
    syncLocalStateToCloud(force = true)
    refreshIptv(
        forceReloadCache = true,
        forceRefreshEpg = true,
        forceReloadStalker = true
    )
}
