package com.zenvaria.tv.data.api

/**
 * Response of tv/{id}/season/{n}; episodes may be null when the body omits them.
 */
data class TmdbSeasonDetails(
    val episodes: List<TmdbEpisode>? = null
)
