/*
 * Forwards all six arguments by name, unchanged, to resolveBrazucaPlay on the same
 * HttpLocalScraperRuntime receiver and returns its stream list as is; it suspends for as long as
 * that call runs, and season, episode and both fallbacks may be null.
 */
package com.zenvaria.tv.data.repository

internal suspend fun HttpLocalScraperRuntime.resolveBrazucaPlayJob(
    tmdbId: Int,
    mediaType: String,
    season: Int?,
    episode: Int?,
    fallbackTitle: String?,
    fallbackYear: Int?
): List<HttpLocalScraperRuntime.HttpResolvedStream> = resolveBrazucaPlay(
    tmdbId = tmdbId,
    mediaType = mediaType,
    season = season,
    episode = episode,
    fallbackTitle = fallbackTitle,
    fallbackYear = fallbackYear
)
