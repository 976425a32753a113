package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One paused item of sync/playback. id is the playback id used by removePlaybackItem; progress is
 * a percentage (0-100).
 */
data class TraktPlaybackItem(
    val id: Long = 0L,
    val progress: Float = 0f,
    @SerializedName("paused_at") val pausedAt: String? = null,
    val type: String? = null,
    val movie: TraktMovie? = null,
    val show: TraktShow? = null,
    val episode: TraktEpisode? = null
)
