package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType

/** A Trakt item not yet mapped to a TMDB ref, kept with its type, title and year. */
data class Unresolved(
    val type: MediaType,
    val title: String,
    val year: Int?
)
