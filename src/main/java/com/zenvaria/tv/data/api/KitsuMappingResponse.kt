/*
 * Top-level mapping reply: a list of mappings and a list of included items, either possibly null.
 */
package com.zenvaria.tv.data.api

data class KitsuMappingResponse(
    val data: List<KitsuMapping>?,
    val included: List<KitsuIncludedItem>?
)
