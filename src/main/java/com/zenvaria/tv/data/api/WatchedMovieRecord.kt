package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Row of the watched-movies table, one per user, profile and movie; the movie counterpart of
 * WatchedEpisodeRecord.
 */
data class WatchedMovieRecord(
    @SerializedName("user_id") val userId: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("tmdb_id") val tmdbId: Int,
    val watched: Boolean,
    @SerializedName("watched_at") val watchedAt: String,
    val source: String,
    @SerializedName("trakt_modified_at") val traktModifiedAt: String? = null
)
