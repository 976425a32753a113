package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Watched episode inside TraktWatchedSeason; lastWatchedAt may be missing.
 */
data class TraktWatchedEpisode(
    val number: Int = 0,
    @SerializedName("last_watched_at") val lastWatchedAt: String? = null
)
