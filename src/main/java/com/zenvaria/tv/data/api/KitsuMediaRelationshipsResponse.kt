/*
 * Top-level media relationship reply: a relationship list plus included anime resources, either
 * possibly null.
 */
package com.zenvaria.tv.data.api

data class KitsuMediaRelationshipsResponse(
    val data: List<KitsuMediaRelationship>?,
    val included: List<KitsuIncludedAnime>?
)
