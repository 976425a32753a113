/*
 * Holds one media relationship resource: its role attribute and its destination link.
 */
package com.zenvaria.tv.data.api

data class KitsuMediaRelationship(
    val id: String,
    val type: String?,
    val attributes: KitsuMediaRelationshipAttributes?,
    val relationships: KitsuMediaRelationshipRels?
)
