package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One row of sync/watched/shows. Timestamps are ISO-8601 strings; seasons may be absent.
 */
data class TraktWatchedShow(
    val show: TraktShow = TraktShow(),
    val seasons: List<TraktWatchedSeason>? = null,
    @SerializedName("last_watched_at") val lastWatchedAt: String? = null,
    @SerializedName("last_updated_at") val lastUpdatedAt: String? = null
)
