package com.zenvaria.tv.data.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * TMDB v3 endpoints used by the repositories. Paths are relative to the base URL the DI module
 * gives Retrofit; the key travels as the api_key query parameter on every call. Null query values
 * are left out of the request by Retrofit.
 */
interface TmdbApi {

    @GET("trending/movie/week")
    suspend fun getTrendingMovies(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int
    ): TmdbListResponse

    @GET("trending/tv/week")
    suspend fun getTrendingTv(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int
    ): TmdbListResponse

    /**
     * Movie discovery filtered by keyword ids (comma = AND, pipe = OR in TMDB syntax).
     */
    @GET("discover/movie")
    suspend fun discoverMovies(
        @Query("api_key") apiKey: String,
        @Query("sort_by") sortBy: String,
        @Query("with_keywords") withKeywords: String,
        @Query("language") language: String,
        @Query("page") page: Int
    ): TmdbListResponse

    /**
     * Called with named arguments only. The anime row also sets genres, first-air date and vote
     * floor; the keyword pages leave those null, which drops them from the query.
     */
    @GET("discover/tv")
    suspend fun discoverTv(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int,
        @Query("sort_by") sortBy: String,
        @Query("with_genres") withGenres: String? = null,
        @Query("first_air_date.gte") firstAirDateGte: String? = null,
        @Query("vote_count.gte") minVoteCount: Int? = null,
        @Query("with_keywords") withKeywords: String
    ): TmdbListResponse

    /**
     * Mixed movie, TV and person results; TmdbMediaItem.mediaType tells them apart.
     */
    @GET("search/multi")
    suspend fun searchMulti(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
        @Query("language") language: String
    ): TmdbListResponse

    @GET("movie/{movie_id}")
    suspend fun getMovieDetails(
        @Path("movie_id") movieId: Int,
        @Query("api_key") apiKey: String
    ): TmdbMovieDetails

    @GET("tv/{tv_id}")
    suspend fun getTvDetails(
        @Path("tv_id") tvId: Int,
        @Query("api_key") apiKey: String
    ): TmdbTvDetails

    @GET("tv/{tv_id}/season/{season_number}")
    suspend fun getSeasonDetails(
        @Path("tv_id") tvId: Int,
        @Path("season_number") seasonNumber: Int,
        @Query("api_key") apiKey: String
    ): TmdbSeasonDetails

    /** Discover with the filters Search and Discover rows set (genres, votes, dates, language); null filters are left out. */
    @GET("discover/{type}")
    suspend fun discoverFiltered(
        @Path("type") type: String,
        @Query("api_key") apiKey: String,
        @QueryMap filters: Map<String, String>
    ): TmdbListResponse

    // --- Details: type is "movie" or "tv" ---

    @GET("{type}/{id}/credits")
    suspend fun getCredits(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): TmdbCredits

    @GET("{type}/{id}/videos")
    suspend fun getVideos(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): TmdbVideos

    @GET("{type}/{id}/reviews")
    suspend fun getReviews(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): TmdbReviews

    @GET("{type}/{id}/similar")
    suspend fun getSimilar(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): TmdbListResponse

    @GET("{type}/{id}/external_ids")
    suspend fun getExternalIds(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): TmdbExternalIds

    @GET("{type}/{id}/watch/providers")
    suspend fun getWatchProviders(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): TmdbWatchProviders

    @GET("{type}/{id}/images")
    suspend fun getImages(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): TmdbImages

    @GET("movie/{id}")
    suspend fun getMovieCollectionRef(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbMovieCollectionRef

    @GET("collection/{id}")
    suspend fun getCollection(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbCollection

    @GET("find/{external_id}")
    suspend fun findByExternalId(
        @Path("external_id") externalId: String,
        @Query("api_key") apiKey: String,
        @Query("external_source") externalSource: String = "imdb_id"
    ): TmdbFindResult

    @GET("person/{id}")
    suspend fun getPerson(
        @Path("id") id: Int,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") append: String = "combined_credits"
    ): TmdbPerson
}
