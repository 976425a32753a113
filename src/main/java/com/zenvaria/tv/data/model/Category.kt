/*
 * Holds a titled list of media items under a string id.
 */
package com.zenvaria.tv.data.model

data class Category(
    val id: String,
    val title: String,
    val items: List<MediaItem>
)
