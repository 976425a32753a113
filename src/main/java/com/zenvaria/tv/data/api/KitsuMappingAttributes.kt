/*
 * Carries a mapping's external site name and that site's identifier, both nullable.
 */
package com.zenvaria.tv.data.api

data class KitsuMappingAttributes(
    val externalSite: String?,
    val externalId: String?
)
