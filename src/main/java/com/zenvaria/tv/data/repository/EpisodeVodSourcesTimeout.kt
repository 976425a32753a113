package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bound how long episode IPTV VOD resolution may take; the timeout is clamped
 * to 500 ms..90 s and a timeout yields an empty list.
 */
internal suspend fun StreamRepository.episodeVodSourcesTimeout(
    timeoutMs: Long,
    title: String,
    season: Int,
    episode: Int,
    imdbId: String?,
    tmdbId: Int?,
): List<StreamSource> {
    // A zero or negative timeout still gets 500 ms, and 120000 is cut to 90000.
    val ms = timeoutMs.coerceIn(500L, 90_000L)
    // A timeout returns null, which becomes an empty list like a failed lookup.
    return withTimeoutOrNull(ms) {
        episodeVodSourcesBlock(title, season, episode, imdbId, tmdbId)
    } ?: emptyList()
}
