package com.zenvaria.tv.data.api

/**
 * Attributes of an anime resource in a Kitsu included list; every field may be null.
 */
data class KitsuAnimeAttributes(
    val canonicalTitle: String?,
    val subtype: String?,
    val episodeCount: Int?,
    val startDate: String?
)
