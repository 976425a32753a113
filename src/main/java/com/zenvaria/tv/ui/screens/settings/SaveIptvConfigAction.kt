/*
 * Saves the trimmed playlist and guide URLs, pushes local state to the cloud, then forces an IPTV
 * reload with a guide refresh. A blank playlist URL stops early with an error toast.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.ui.components.ToastType
import kotlinx.coroutines.flow.update

internal suspend fun SettingsViewModel.saveIptvConfigAction(m3uUrl: String, epgUrl: String) {
    val cleanM3u = m3uUrl.trim()
    val cleanEpg = epgUrl.trim()
    // An empty EPG URL is accepted; only the M3U URL is required.
    if (cleanM3u.isBlank()) {
        _uiState.update { it.copy(toastMessage = "M3U URL is required", toastType = ToastType.ERROR) }
        return
    }
    lastObservedIptvM3u = cleanM3u
    iptvRepository.saveConfig(cleanM3u, cleanEpg)
    syncLocalStateToCloud(force = true)
    refreshIptv(forceReloadCache = true, forceRefreshEpg = true, forceReloadStalker = false)
}
