/*
 * Wraps a relationship's linkage object in a nullable data field.
 */
package com.zenvaria.tv.data.api

data class KitsuRelationshipData(
    val data: KitsuRelationshipItem?
)
