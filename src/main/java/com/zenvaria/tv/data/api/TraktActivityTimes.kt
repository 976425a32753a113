package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Latest watch and pause times of one kind in TraktLastActivities; ISO-8601 strings.
 */
data class TraktActivityTimes(
    @SerializedName("watched_at") val watchedAt: String? = null,
    @SerializedName("paused_at") val pausedAt: String? = null
)
