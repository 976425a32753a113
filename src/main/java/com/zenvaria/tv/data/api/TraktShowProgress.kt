package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Reply of shows/{id}/progress/watched: aired and completed episode counts, the next unwatched
 * episode (null when none) and the time of the last watch.
 */
data class TraktShowProgress(
    val aired: Int = 0,
    val completed: Int = 0,
    @SerializedName("next_episode") val nextEpisode: TraktEpisode? = null,
    @SerializedName("last_watched_at") val lastWatchedAt: String? = null
)
