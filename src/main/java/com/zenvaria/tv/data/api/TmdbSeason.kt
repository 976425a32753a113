package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Season summary inside TmdbTvDetails.seasons; season 0 holds specials. airDate is null for
 * seasons without a date yet.
 */
data class TmdbSeason(
    @SerializedName("season_number") val seasonNumber: Int = 0,
    @SerializedName("episode_count") val episodeCount: Int = 0,
    @SerializedName("air_date") val airDate: String? = null
)
