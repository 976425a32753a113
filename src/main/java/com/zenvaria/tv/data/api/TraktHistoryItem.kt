package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One row of sync/history/{movies,episodes}. Movie rows carry movie; episode rows carry show and
 * episode.
 */
data class TraktHistoryItem(
    val id: Long = 0L,
    @SerializedName("watched_at") val watchedAt: String? = null,
    val type: String? = null,
    val movie: TraktMovie? = null,
    val show: TraktShow? = null,
    val episode: TraktEpisode? = null
)
