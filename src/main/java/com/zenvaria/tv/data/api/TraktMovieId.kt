package com.zenvaria.tv.data.api

/**
 * A movie identified by ids only, as sent in a history body.
 */
data class TraktMovieId(
    val ids: TraktIds
)
