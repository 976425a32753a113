package com.zenvaria.tv.data.api

/** A TMDB movie collection and its films. */
data class TmdbCollection(
    val id: Int = 0,
    val name: String? = null,
    val parts: List<TmdbMediaItem> = emptyList()
)
