package com.zenvaria.tv.data.api

/**
 * Id set of a Trakt movie or show. Both ids are optional: request bodies set only tmdb, and
 * responses may lack either.
 */
data class TraktIds(
    val trakt: Int? = null,
    val tmdb: Int? = null
)
