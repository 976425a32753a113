/*
 * Wraps a media relationship's destination link; the target's id and type sit inside data.
 */
package com.zenvaria.tv.data.api

data class KitsuMediaRelationshipRels(
    val destination: KitsuRelationshipData?
)
