/*
 * Holds one resource from a mapping reply's included list, with the same three fields as
 * KitsuIncludedAnime.
 */
package com.zenvaria.tv.data.api

data class KitsuIncludedItem(
    val id: String,
    val type: String?,
    val attributes: KitsuAnimeAttributes?
)
