/*
 * Forwards all six arguments by name, unchanged, to resolveRgShows on the same
 * HttpLocalScraperRuntime receiver and returns its stream list as is; season, episode and both
 * fallbacks may be null.
 */
package com.zenvaria.tv.data.repository

internal suspend fun HttpLocalScraperRuntime.resolveRgShowsJob(
    tmdbId: Int,
    mediaType: String,
    season: Int?,
    episode: Int?,
    fallbackTitle: String?,
    fallbackYear: Int?
): List<HttpLocalScraperRuntime.HttpResolvedStream> = resolveRgShows(
    tmdbId = tmdbId,
    mediaType = mediaType,
    season = season,
    episode = episode,
    fallbackTitle = fallbackTitle,
    fallbackYear = fallbackYear
)
