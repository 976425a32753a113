package com.zenvaria.tv.data.repository

/** A requested title waiting for an Episeerr rule. Minimal: the fields the rule picker is opened with. */
data class EpiseerrPendingItem(
    val id: String,
    val seriesId: String?,
    val title: String,
    val tmdbId: String?,
    val seasonNumber: Int?,
    val image: String?,
)
