package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Response of tv/{id}. episodeRunTime lists typical episode lengths in minutes and is often empty;
 * seasons are summaries only, episodes come from the season endpoint.
 */
data class TmdbTvDetails(
    val name: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("vote_average") val voteAverage: Double = 0.0,
    @SerializedName("episode_run_time") val episodeRunTime: List<Int> = emptyList(),
    @SerializedName("number_of_seasons") val numberOfSeasons: Int = 0,
    val seasons: List<TmdbSeason> = emptyList(),
    val networks: List<TmdbNetwork> = emptyList(),
    @SerializedName("original_language") val originalLanguage: String? = null,
    val genres: List<TmdbGenre> = emptyList()
)

/** A genre of a title's details (16 is Animation). */
data class TmdbGenre(val id: Int = 0)

/** A network that airs the show; logoPath is a bare TMDB image path. */
data class TmdbNetwork(
    val id: Int = 0,
    val name: String? = null,
    @SerializedName("logo_path") val logoPath: String? = null
)
