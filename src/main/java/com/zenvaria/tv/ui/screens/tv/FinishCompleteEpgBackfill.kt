/*
 * Merges a fully loaded guide snapshot into the UI state, then logs its EPG coverage and warns
 * when coverage is low.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvChannel
import com.zenvaria.tv.data.model.IptvSnapshot
import com.zenvaria.tv.util.AppLogger

internal fun TvViewModel.applyCompleteEpgSnapshot(
    started: TvUiState,
    complete: IptvSnapshot,
    channels: List<IptvChannel>
) {
    val current = _uiState.value
    // The snapshot was loaded for the config at start, so it is discarded if the sync-relevant
    // config has changed since then.
    if (syncSignature(current.config) != syncSignature(started.config)) return
    // Favourites, hidden, new and removed groups and group order come from the current snapshot,
    // not from the loaded one.
    val next = complete.copy(
        favoriteGroups = current.snapshot.favoriteGroups,
        favoriteChannels = current.snapshot.favoriteChannels,
        hiddenGroups = current.snapshot.hiddenGroups,
        newGroups = current.snapshot.newGroups,
        removedGroups = current.snapshot.removedGroups,
        groupOrder = current.snapshot.groupOrder
    )
    setUiState(current.copy(snapshot = next))
    // The result is truncated, so a ratio of 0.799 gives 79 and triggers the warning below.
    val coveragePct = (epgCoverageRatio(next) * 100).toInt()
    System.err.println("[EPG-Complete] merged full guide coverage=$coveragePct%")
    if (coveragePct < 80) {
        AppLogger.breadcrumb(
            category = "IPTV",
            message = "complete_epg_low_coverage channel_count=${countBucket(channels.size)} coverage=$coveragePct",
            level = "warning"
        )
    }
}
