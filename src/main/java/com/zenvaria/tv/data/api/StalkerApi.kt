package com.zenvaria.tv.data.api

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.QueryMap

/**
 * Client of a Stalker (MAC-authenticated) IPTV portal, built per portal by the IPTV repository.
 * Every portal call is `server/load.php?type=..&action=..`; the answer is `{"js": ...}`.
 */
interface StalkerApi {
    @GET("server/load.php")
    suspend fun load(
        @QueryMap query: Map<String, String>,
        @Header("Authorization") authorization: String?,
        @Header("Cookie") cookie: String
    ): JsonObject
}
