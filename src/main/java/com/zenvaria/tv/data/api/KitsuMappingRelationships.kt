/*
 * Wraps a mapping's item relationship; the linked id and type sit one level deeper, under data.
 */
package com.zenvaria.tv.data.api

data class KitsuMappingRelationships(
    val item: KitsuRelationshipData?
)
