package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One entry of a TMDB images list (logos, posters, backdrops). iso6391 is null for images without
 * a language.
 */
data class TmdbImage(
    @SerializedName("file_path") val filePath: String? = null,
    @SerializedName("iso_639_1") val iso6391: String? = null,
    @SerializedName("vote_average") val voteAverage: Double = 0.0,
    val width: Int = 0
)
