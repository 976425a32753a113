/*
 * Minimal person data: a cast entry, and details with optional known-for items.
 */
package com.zenvaria.tv.data.model

data class CastMember(
    val id: Int,
    val name: String
)

data class PersonDetails(
    val id: Int,
    val name: String,
    val knownFor: List<MediaItem>? = null
)
