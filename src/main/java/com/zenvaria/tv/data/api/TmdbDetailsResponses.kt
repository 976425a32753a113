/*
 * Gson models for the credits, videos, reviews, external ids, providers, images, collection and
 * person replies. Every constructor parameter has a default, so a key missing from the JSON reads
 * as 0, null or an empty collection. Collection parts and person credits reuse TmdbMediaItem.
 */
package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/** Responses of the details sub-resources of movie/{id} and tv/{id} (credits, videos, reviews, ids, providers, images). */
data class TmdbCredits(val cast: List<TmdbCastEntry> = emptyList())

/**
 * id is TMDB's person id; profilePath is a bare image path without host or size.
 */
data class TmdbCastEntry(
    val id: Int = 0,
    val name: String? = null,
    val character: String? = null,
    @SerializedName("profile_path") val profilePath: String? = null
)

data class TmdbVideos(val results: List<TmdbVideo> = emptyList())

data class TmdbVideo(val key: String? = null, val site: String? = null, val type: String? = null, val name: String? = null)

data class TmdbReviews(val results: List<TmdbReview> = emptyList())

data class TmdbReview(val author: String? = null, val content: String? = null)

data class TmdbExternalIds(
    @SerializedName("imdb_id") val imdbId: String? = null,
    @SerializedName("tvdb_id") val tvdbId: Int? = null
)

/** watch/providers: per region code, the flat-rate (subscription) services. */
data class TmdbWatchProviders(val results: Map<String, TmdbRegionProviders> = emptyMap())

/**
 * flatrate is null when the region lists no subscription services.
 */
data class TmdbRegionProviders(val flatrate: List<TmdbWatchProvider>? = null)

data class TmdbImages(val logos: List<TmdbImage> = emptyList())

/** The part of movie/{id} naming the collection the movie belongs to. */
data class TmdbMovieCollectionRef(@SerializedName("belongs_to_collection") val belongsToCollection: TmdbCollectionRef? = null)

data class TmdbCollectionRef(
    val id: Int = 0,
    val name: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null
)

/**
 * parts holds the collection's titles as list items, in the order TMDB sends them.
 */
data class TmdbCollection(
    val id: Int = 0,
    val name: String? = null,
    val parts: List<TmdbMediaItem> = emptyList()
)

/**
 * combinedCredits stays null unless combined_credits is appended to the request, which getPerson
 * does by default.
 */
data class TmdbPerson(
    val id: Int = 0,
    val name: String? = null,
    val biography: String? = null,
    @SerializedName("profile_path") val profilePath: String? = null,
    @SerializedName("combined_credits") val combinedCredits: TmdbPersonCredits? = null
)

data class TmdbPersonCredits(val cast: List<TmdbMediaItem> = emptyList())
