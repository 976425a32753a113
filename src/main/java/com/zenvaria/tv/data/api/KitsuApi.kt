package com.zenvaria.tv.data.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Kitsu's JSON:API: an external site's id mapped to Kitsu anime, and an anime's related entries (sequels). */
interface KitsuApi {
    @GET("mappings")
    suspend fun getMappings(
        @Query("filter[externalSite]") externalSite: String,
        @Query("filter[externalId]") externalId: String,
        @Query("include") include: String = "item"
    ): KitsuMappingResponse

    @GET("anime/{id}/media-relationships")
    suspend fun getMediaRelationships(
        @Path("id") animeId: String,
        @Query("include") include: String = "destination"
    ): KitsuMediaRelationshipsResponse
}
