/*
 * Holds one mapping resource, pairing its external site and id attributes with a relationship to
 * an item.
 */
package com.zenvaria.tv.data.api

data class KitsuMapping(
    val id: String,
    val type: String?,
    val attributes: KitsuMappingAttributes?,
    val relationships: KitsuMappingRelationships?
)
