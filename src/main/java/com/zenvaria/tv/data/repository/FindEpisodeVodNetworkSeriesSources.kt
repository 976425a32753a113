/*
 * Resolves an episode's stream variants through the series resolver with the network catalog
 * included, then turns those hints into stream sources for the given credentials and episode.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource

internal suspend fun IptvRepository.findEpisodeVodNetworkSeriesSources(
    providerKey: String,
    creds: IptvRepository.XtreamCredentials,
    title: String,
    season: Int,
    episode: Int,
    tmdbId: Int?,
    imdbId: String?
): List<StreamSource> {
    // The year hint comes from parseYear on the title string, not from any TMDB data.
    val hints = seriesResolver.resolveEpisodeVariants(
        providerKey = providerKey,
        creds = creds,
        title = title,
        season = season,
        episode = episode,
        tmdbId = tmdbId,
        imdbId = imdbId,
        tmdbYear = parseYear(title),
        includeNetworkCatalog = true
    )
    return hints.toSeriesVodSources(creds, title, season, episode)
}
