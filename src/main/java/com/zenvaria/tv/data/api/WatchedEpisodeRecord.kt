package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Row of the watched-episodes table, one per user, profile and episode. showImdbId and showTvdbId
 * are optional and never set by the Trakt import; null fields are left out of the JSON, so the
 * server keeps its own values for them. watchedAt and traktModifiedAt are ISO-8601 strings.
 */
data class WatchedEpisodeRecord(
    @SerializedName("user_id") val userId: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("show_tmdb_id") val showTmdbId: Int,
    @SerializedName("season_number") val seasonNumber: Int,
    @SerializedName("episode_number") val episodeNumber: Int,
    @SerializedName("show_imdb_id") val showImdbId: String? = null,
    @SerializedName("show_tvdb_id") val showTvdbId: Int? = null,
    @SerializedName("show_trakt_id") val showTraktId: Int?,
    val watched: Boolean,
    @SerializedName("watched_at") val watchedAt: String,
    val source: String,
    @SerializedName("trakt_modified_at") val traktModifiedAt: String?
)
