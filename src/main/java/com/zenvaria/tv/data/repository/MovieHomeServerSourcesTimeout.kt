package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bound HomeServer movie resolution; the timeout is clamped to 250 ms..20 s
 * and a timeout yields an empty list.
 */
internal suspend fun StreamRepository.movieHomeServerSourcesTimeout(
    timeoutMs: Long,
    imdbId: String,
    title: String,
    year: Int?,
    tmdbId: Int?,
): List<StreamSource> {
    // For example, 10 becomes 250 and 60000 becomes 20000.
    val ms = timeoutMs.coerceIn(250L, 20_000L)
    // Exceptions from resolution are not caught here and reach the caller.
    return withTimeoutOrNull(ms) {
        movieHomeServerSourcesBlock(imdbId, title, year, tmdbId)
    } ?: emptyList()
}
