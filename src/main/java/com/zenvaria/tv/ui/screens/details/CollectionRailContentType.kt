/*
 * Gives every collection rail entry a null content type, so all entries share one type.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaItem

internal class CollectionRailContentType(private val items: List<MediaItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
