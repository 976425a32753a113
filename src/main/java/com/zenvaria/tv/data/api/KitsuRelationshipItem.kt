/*
 * Identifies a linked resource by its id and type, both nullable.
 */
package com.zenvaria.tv.data.api

data class KitsuRelationshipItem(
    val id: String?,
    val type: String?
)
