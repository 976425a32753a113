package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/** TMDB's find-by-external-id answer: the titles carrying that id, by kind. */
data class TmdbFindResult(
    @SerializedName("movie_results") val movieResults: List<TmdbMediaItem> = emptyList(),
    @SerializedName("tv_results") val tvResults: List<TmdbMediaItem> = emptyList()
)
