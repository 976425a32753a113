/*
 * Loads a snapshot without programme data, reporting progress to the UI state and passing
 * refreshSnapshotFallback() for a failed refresh.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvSnapshot

internal suspend fun TvViewModel.loadRefreshSnapshot(
    force: Boolean,
    forceEpg: Boolean,
    showLoading: Boolean,
    hasExistingChannels: Boolean
): IptvSnapshot {
    return iptvRepository.loadSnapshot(
        forceNetwork = force,
        forceEpgRefresh = forceEpg,
        includeProgrammes = false,
        onProgress = { p ->
            if (showLoading && !hasExistingChannels) {
                // Progress is shown only when loading is visible and no channels exist yet; a null
                // percent keeps the previous value.
                _uiState.value = _uiState.value.copy(
                    isLoading = true,
                    loadingMessage = p.message,
                    loadingPercent = p.percent ?: _uiState.value.loadingPercent
                )
            }
        },
        refreshSnapshotFailureFallback = refreshSnapshotFallback()
    )
}
