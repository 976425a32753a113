/*
 * Prewarms up to three streams for playback, starting at the base stream and taking the two that
 * follow it.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.StreamSource

internal suspend fun PlayerViewModel.prewarmStreamsAround(
    streams: List<StreamSource>,
    baseStream: StreamSource
) {
    // If baseStream is not in the list, prewarming starts at the first stream.
    val baseIndex = streams.indexOf(baseStream).takeIf { it >= 0 } ?: 0
    val nearby = listOf(baseIndex, baseIndex + 1, baseIndex + 2)
        .mapNotNull { idx -> streams.getOrNull(idx) }
        .distinctBy { stream ->
            "${stream.addonId}:${stream.source}:${stream.url?.substringBefore('|')?.substringBefore('#')}"
        }
    // Prewarm failures are swallowed.
    runCatching {
        streamRepository.prewarmStreamsForPlayback(nearby, nearby.size, true)
    }
}
