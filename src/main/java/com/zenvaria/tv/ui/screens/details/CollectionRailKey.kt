/*
 * Turns a collection index into a list key by passing the index and its item to the supplied key
 * function.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaItem

internal class CollectionRailKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
