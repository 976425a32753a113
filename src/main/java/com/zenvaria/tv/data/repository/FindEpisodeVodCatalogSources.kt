/*
 * Looks up an episode's streams through the VOD-catalog fallback, passing the already normalized
 * IMDb and TMDB ids and always allowing the series-endpoint lookup.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource

internal suspend fun IptvRepository.findEpisodeVodCatalogSources(
    creds: IptvRepository.XtreamCredentials,
    title: String,
    season: Int,
    episode: Int,
    normalizedImdb: String?,
    normalizedTmdb: String?
): List<StreamSource> {
    return findEpisodeVodFromVodCatalogFallbackSources(
        creds = creds,
        title = title,
        season = season,
        episode = episode,
        imdbId = normalizedImdb,
        tmdbId = normalizedTmdb,
        allowSeriesEndpointLookup = true
    )
}
