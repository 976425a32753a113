package com.zenvaria.tv.data.api

/** The images of a movie or show; only the logos are read. */
data class TmdbImages(
    val logos: List<TmdbImage> = emptyList()
)
