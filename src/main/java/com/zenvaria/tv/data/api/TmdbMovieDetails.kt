package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Response of movie/{id}. Image fields are bare TMDB paths; callers prefix the image host and size.
 * runtime is in minutes and may be absent.
 */
data class TmdbMovieDetails(
    val title: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("vote_average") val voteAverage: Double = 0.0,
    val runtime: Int? = null,
    val budget: Long? = null,
    @SerializedName("original_language") val originalLanguage: String? = null,
    val genres: List<TmdbGenre> = emptyList()
)
