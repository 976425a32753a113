package com.zenvaria.tv.data.api

/**
 * Body of a scrobble call: a movie, or a show with one episode (season and number), and the
 * progress in percent.
 */
data class TraktScrobbleBody(
    val movie: TraktMovieId? = null,
    val show: TraktMovieId? = null,
    val episode: TraktEpisode? = null,
    val progress: Float
)
