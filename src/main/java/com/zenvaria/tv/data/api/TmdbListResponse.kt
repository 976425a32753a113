package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One page of a TMDB list endpoint (trending, discover, search). Every field has a default, so a
 * missing results array reads as an empty list.
 */
data class TmdbListResponse(
    val page: Int = 0,
    val results: List<TmdbMediaItem> = emptyList(),
    @SerializedName("total_pages") val totalPages: Int = 0
)
