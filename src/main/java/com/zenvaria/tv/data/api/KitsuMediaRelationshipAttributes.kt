/*
 * Carries the single nullable role string of a media relationship.
 */
package com.zenvaria.tv.data.api

data class KitsuMediaRelationshipAttributes(
    val role: String?
)
