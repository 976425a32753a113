/*
 * Looks up movie VOD sources from the IPTV repository within a clamped time limit. A timeout or a
 * failure yields an empty list, and failures are also printed and recorded with tags naming the
 * area and phase.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.util.AppLogger
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun StreamRepository.movieVodSourcesWithTimeout(
    timeoutMs: Long,
    title: String,
    year: Int?,
    imdbId: String?,
    tmdbId: Int?
): List<StreamSource> {
    // Clamps the caller's timeout to 500–90,000 ms, so 100 becomes 500 and 120000 becomes 90000.
    val boundedTimeout = timeoutMs.coerceIn(500L, 90_000L)
    return withTimeoutOrNull(boundedTimeout) {
        runCatching {
            iptvRepository.findMovieVodSources(
                title = title,
                year = year,
                imdbId = imdbId,
                tmdbId = tmdbId,
                includeD1 = true
            )
        }.onFailure { vodErr ->
            System.err.println("[VOD] resolveMovieVodSources failed: ${vodErr.message}")
            AppLogger.recordException(
                vodErr,
                mapOf(
                    "error_area" to "StreamRepository",
                    "source_phase" to "movie_vod_resolution"
                )
            )
        }.getOrDefault(emptyList())
    } ?: emptyList()
}
