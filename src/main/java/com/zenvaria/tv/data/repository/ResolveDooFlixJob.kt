/*
 * Takes no fallback title or year, unlike the other jobs here, and passes only the four
 * identifiers through to resolveDooFlix on the same runtime, returning its list unchanged.
 */
package com.zenvaria.tv.data.repository

internal suspend fun HttpLocalScraperRuntime.resolveDooFlixJob(
    tmdbId: Int,
    mediaType: String,
    season: Int?,
    episode: Int?
): List<HttpLocalScraperRuntime.HttpResolvedStream> = resolveDooFlix(
    tmdbId = tmdbId,
    mediaType = mediaType,
    season = season,
    episode = episode
)
