package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One episode of TmdbSeasonDetails. runtime is in minutes; name, runtime and airDate may be null
 * for episodes not yet aired.
 */
data class TmdbEpisode(
    @SerializedName("episode_number") val episodeNumber: Int = 0,
    val name: String? = null,
    val runtime: Int? = null,
    @SerializedName("air_date") val airDate: String? = null,
    val overview: String? = null,
    @SerializedName("still_path") val stillPath: String? = null
)
