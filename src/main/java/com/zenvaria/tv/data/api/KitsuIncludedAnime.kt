/*
 * Holds one included anime resource: its id, type string and attribute block.
 */
package com.zenvaria.tv.data.api

data class KitsuIncludedAnime(
    val id: String,
    val type: String?,
    val attributes: KitsuAnimeAttributes?
)
