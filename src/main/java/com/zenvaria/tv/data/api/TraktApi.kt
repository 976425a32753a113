package com.zenvaria.tv.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Trakt endpoints used by the repositories. Authenticated calls take the Authorization header as
 * given ("Bearer <token>"), the client id as trakt-api-key and the API version ("2"). Where a caller
 * omits the version, it defaults to "2".
 */
interface TraktApi {

    @POST("sync/history")
    suspend fun addToHistory(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Body body: TraktHistoryBody
    ): TraktSyncResponse

    /**
     * Watched progress of one show; id is the Trakt id as text. The three flags are "true" or
     * "false" strings.
     */
    @GET("shows/{id}/progress/watched")
    suspend fun getShowProgress(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Path("id") id: String,
        @Query("hidden") hidden: String,
        @Query("specials") specials: String,
        @Query("count_specials") countSpecials: String
    ): TraktShowProgress

    /**
     * startAt is an ISO-8601 time; null leaves it out and returns the whole history.
     */
    @GET("sync/history/episodes")
    suspend fun getHistoryEpisodes(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("start_at") startAt: String?
    ): List<TraktHistoryItem>

    @GET("sync/history/movies")
    suspend fun getHistoryMovies(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("start_at") startAt: String?
    ): List<TraktHistoryItem>

    @GET("sync/last_activities")
    suspend fun getLastActivities(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String = "2"
    ): TraktLastActivities

    /**
     * Paused movies and episodes. startAt is always passed as null by the current caller.
     */
    @GET("sync/playback")
    suspend fun getPlaybackProgress(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Query("start_at") startAt: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): List<TraktPlaybackItem>

    /**
     * Removes one paused-playback entry by its playback id; a non-2xx reply throws.
     */
    @DELETE("sync/playback/{id}")
    suspend fun removePlaybackItem(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Path("id") id: Long
    )

    @GET("sync/watched/shows")
    suspend fun getWatchedShows(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String = "2"
    ): List<TraktWatchedShow>

    /**
     * One device-flow poll. Trakt answers 400 while the user has not yet approved the code, which
     * surfaces here as an HttpException.
     */
    @POST("oauth/device/token")
    suspend fun pollToken(@Body body: TokenPollRequest): TraktToken

    /** Starts the device flow; the body carries client_id. */
    @POST("oauth/device/code")
    suspend fun getDeviceCode(@Body body: Map<String, String>): TraktDeviceCode

    /** action is "start", "pause" or "stop". */
    @POST("scrobble/{action}")
    suspend fun scrobble(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Path("action") action: String,
        @Body body: TraktScrobbleBody
    )

    @POST("sync/history/remove")
    suspend fun removeFromHistory(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Body body: TraktHistoryBody
    ): TraktSyncResponse

    @POST("sync/watchlist")
    suspend fun addToWatchlist(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Body body: TraktWatchlistBody
    ): TraktSyncResponse

    @POST("sync/watchlist/remove")
    suspend fun removeFromWatchlist(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Body body: TraktWatchlistBody
    ): TraktSyncResponse

    /** section is "progress_watched" or "progress_watched_reset". */
    @GET("users/hidden/{section}")
    suspend fun getHiddenItems(
        @Header("Authorization") authorization: String,
        @Header("trakt-api-key") clientId: String,
        @Header("trakt-api-version") apiVersion: String,
        @Path("section") section: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): List<TraktHiddenItem>
}
