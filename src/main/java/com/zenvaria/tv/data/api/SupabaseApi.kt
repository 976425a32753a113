/*
 * Reads and writes the four sync tables (watch_history, watched_episodes, watched_movies,
 * sync_state) through PostgREST row endpoints, one method per query. Every POST is an upsert: its
 * Prefer header asks the server to merge a row that clashes on the table's key into the existing
 * row and to send no body back, which is why those methods return Unit. Reads return plain lists,
 * so no match arrives as an empty list, and each delete removes every row matching all the filters
 * it is given.
 */
package com.zenvaria.tv.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * PostgREST tables used by the Trakt sync. Filters are passed as full PostgREST expressions
 * ("eq.<value>", "in.(a,b)"); null filters are left out. authorization is "Bearer <session token>";
 * the project's apikey header is expected from the OkHttp client the DI module builds.
 */
interface SupabaseApi {

    /**
     * Paged by limit and offset in the given order: limit 50 with offset 100 returns rows 101 to
     * 150, and a null offset starts at the first row.
     */
    @GET("rest/v1/watch_history")
    suspend fun getWatchHistory(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String? = null,
        @Query("source") source: String? = null,
        @Query("order") order: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int? = null
    ): List<WatchHistoryRecord>

    /**
     * A record whose key already exists overwrites that row instead of failing.
     */
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    @POST("rest/v1/watch_history")
    suspend fun upsertWatchHistory(
        @Header("Authorization") authorization: String,
        @Body body: WatchHistoryRecord
    )

    /**
     * tmdbId filters show_tmdb_id, which holds the movie id on movie rows; season and episode are
     * only set for TV rows.
     */
    @DELETE("rest/v1/watch_history")
    suspend fun deleteWatchHistory(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String,
        @Query("show_tmdb_id") tmdbId: String,
        @Query("media_type") mediaType: String,
        @Query("season") season: String? = null,
        @Query("episode") episode: String? = null
    )

    /**
     * idFilter is one expression such as "in.(a,b)", so several rows are removed in a single
     * request.
     */
    @DELETE("rest/v1/watch_history")
    suspend fun deleteWatchHistoryByIds(
        @Header("Authorization") authorization: String,
        @Query("id") idFilter: String
    )

    /**
     * offset and limit are optional here; with both null, no paging parameters are sent.
     */
    @GET("rest/v1/watched_episodes")
    suspend fun getWatchedEpisodes(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String,
        @Query("offset") offset: Int? = null,
        @Query("limit") limit: Int? = null
    ): List<WatchedEpisodeRecord>

    /**
     * No paging: every row of the one show comes back in a single reply.
     */
    @GET("rest/v1/watched_episodes")
    suspend fun getWatchedEpisodesForShow(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String,
        @Query("show_tmdb_id") showTmdbId: String
    ): List<WatchedEpisodeRecord>

    /**
     * Marking the same episode again merges into the existing row instead of adding a second one.
     */
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    @POST("rest/v1/watched_episodes")
    suspend fun markEpisodeWatched(
        @Header("Authorization") authorization: String,
        @Body body: WatchedEpisodeRecord
    )

    /**
     * The list is sent as one JSON array, so all records are upserted in one request.
     */
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    @POST("rest/v1/watched_episodes")
    suspend fun bulkUpsertWatchedEpisodes(
        @Header("Authorization") authorization: String,
        @Body body: List<WatchedEpisodeRecord>
    )

    /**
     * Here the episode columns are season_number and episode_number, not the season and episode
     * columns of watch_history.
     */
    @DELETE("rest/v1/watched_episodes")
    suspend fun deleteWatchedEpisode(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String,
        @Query("show_tmdb_id") showTmdbId: String,
        @Query("season_number") season: String,
        @Query("episode_number") episodeNumber: String
    )

    /**
     * Unlike getWatchedEpisodes, offset and limit are required here.
     */
    @GET("rest/v1/watched_movies")
    suspend fun getWatchedMovies(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): List<WatchedMovieRecord>

    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    @POST("rest/v1/watched_movies")
    suspend fun markMovieWatched(
        @Header("Authorization") authorization: String,
        @Body body: WatchedMovieRecord
    )

    /**
     * The same merge rule as markMovieWatched applies to each record of the array.
     */
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    @POST("rest/v1/watched_movies")
    suspend fun bulkUpsertWatchedMovies(
        @Header("Authorization") authorization: String,
        @Body body: List<WatchedMovieRecord>
    )

    /**
     * Movie rows here are keyed by tmdb_id, not show_tmdb_id as in watch_history.
     */
    @DELETE("rest/v1/watched_movies")
    suspend fun deleteWatchedMovie(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String,
        @Query("tmdb_id") tmdbId: String
    )

    /**
     * An empty list means no state row exists yet for that user and profile.
     */
    @GET("rest/v1/sync_state")
    suspend fun getSyncState(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String,
        @Query("profile_id") profileId: String
    ): List<SyncStateRecord>
}
