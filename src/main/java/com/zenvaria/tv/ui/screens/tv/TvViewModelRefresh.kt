/*
 * After a refresh, replaces the snapshot's channels and groups and lays re-derived cached now/next
 * entries over the existing ones, then starts the guide warmup and backfill.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvViewModel.applyRefreshedChannels(channels: List<IptvChannel>) {
    val nowNext = withContext(Dispatchers.Default) {
        // A null result becomes empty, which keeps the current nowNext unchanged.
        iptvRepository.reDeriveCachedNowNext(channels.asSequence().map { it.id }.toSet()) ?: emptyMap()
    }
    val current = _uiState.value.snapshot
    // Channels with a blank group are grouped under "Uncategorized".
    val groups = channels.groupBy { it.group.ifBlank { "Uncategorized" } }
    // The first four state fields are reset positionally; the rest keep their values.
    setUiState(
        _uiState.value.copy(
            false,
            null,
            null,
            0,
            snapshot = current.copy(
                channels = channels,
                groups = groups,
                nowNext = if (nowNext.isEmpty()) current.nowNext else current.nowNext + nowNext
            )
        )
    )
    startFullEpgWarmup()
    startCompleteEpgBackfill()
}
