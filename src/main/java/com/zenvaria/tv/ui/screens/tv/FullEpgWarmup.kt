/*
 * After a short delay and any running visible-channel refresh, reloads the guide from cache. It
 * then fetches EPG for a capped set of channels still lacking program data and merges whatever
 * comes back.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvChannel
import kotlinx.coroutines.delay

internal suspend fun TvViewModel.fullEpgWarmup(
    channels: List<IptvChannel>,
    channelsWithEmptyNowNext: Int
) {
    delay(if (channels.size > 10_000) 3_000L else 1_500L)
    // Let a running visible-channel refresh finish first.
    visibleEpgRefreshJob?.takeIf { it.isActive }?.join()
    refreshGuideFromCache()

    // Reads state after the cache reload, so channels it already filled are skipped.
    val warmedState = _uiState.value
    // The linked set keeps snapshot order and drops duplicate ids. The cap is 1,600 above 10,000
    // channels, else 3,200.
    val warmIds = warmedState.snapshot.channels
        .asSequence()
        .map { it.id }
        .filter { id -> !hasProgramData(warmedState.snapshot.nowNext[id]) }
        .take(if (channels.size > 10_000) 1_600 else 3_200)
        .toCollection(linkedSetOf())

    if (warmIds.isEmpty()) return

    System.err.println("[EPG-Warm] warming priority guide for ${warmIds.size} channels, missing=$channelsWithEmptyNowNext")
    // A failed fetch becomes null, so nothing is merged.
    val warmed = runCatching {
        iptvRepository.refreshEpgForChannels(warmIds, warmIds.size)
    }.getOrNull()
    if (!warmed.isNullOrEmpty()) {
        mergeNowNext(warmed)
    }
}
