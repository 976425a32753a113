/*
 * Passes the episode's ids, title, season and episode to the anime mapper and returns its query
 * string or null.
 */
package com.zenvaria.tv.data.repository

suspend fun StreamRepository.animeQuery(
    tmdbId: Int?,
    tvdbId: Int?,
    title: String?,
    imdbId: String?,
    season: Int,
    episode: Int
): String? = animeMapper.resolveAnimeEpisodeQuery(
    tmdbId,
    tvdbId,
    title,
    imdbId,
    season,
    episode
)
