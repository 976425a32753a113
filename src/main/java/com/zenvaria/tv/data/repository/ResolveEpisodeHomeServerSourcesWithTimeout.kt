/*
 * Runs the home server episode lookup under a time limit and turns a timeout into an empty source
 * list.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import kotlinx.coroutines.withTimeoutOrNull

internal class ResolveEpisodeHomeServerSourcesWithTimeout(
    private val timeoutMs: Long,
    private val repository: StreamRepository,
    private val imdbId: String,
    private val title: String,
    private val season: Int,
    private val episode: Int,
    private val tmdbId: Int?,
    private val tvdbId: Int?
) {
    suspend operator fun invoke(): List<StreamSource> {
        // The requested timeout is clamped to 250 ms through 20 s; for example 50 becomes 250 and
        // 60000 becomes 20000.
        val bounded = timeoutMs.coerceIn(250L, 20_000L)
        // On expiry withTimeoutOrNull yields null, which the elvis maps to emptyList; other
        // exceptions from the call still propagate.
        return withTimeoutOrNull(bounded) {
            ResolveEpisodeHomeServerSourcesCall(
                repository = repository,
                imdbId = imdbId,
                title = title,
                season = season,
                episode = episode,
                tmdbId = tmdbId,
                tvdbId = tvdbId
            )()
        } ?: emptyList()
    }
}
