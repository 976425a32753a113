package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * A movie or TV entry of a TMDB list. Movies carry title and releaseDate, shows carry name and
 * firstAirDate. mediaType is only present on search/multi and trending results ("movie", "tv",
 * "person"). popularity and voteCount stay nullable so comparators can rank missing values last.
 */
data class TmdbMediaItem(
    val id: Int = 0,
    @SerializedName("media_type") val mediaType: String? = null,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("vote_count") val voteCount: Int? = null,
    val popularity: Double? = null,
    @SerializedName("genre_ids") val genreIds: List<Int>? = null,
    @SerializedName("original_language") val originalLanguage: String? = null
)
