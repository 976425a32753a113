/*
 * One episode by season and number, optional air date, watched flag.
 */
package com.zenvaria.tv.data.model

data class Episode(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val airDate: String? = null,
    val isWatched: Boolean = false
)
