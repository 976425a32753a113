package com.zenvaria.tv.data.api

/**
 * One item of a public Trakt list; only movie and show entries are used.
 */
data class TraktPublicListItem(
    val movie: TraktMovie? = null,
    val show: TraktShow? = null
)
