/*
 * Gives every index a content type of null, though reading items[index] still throws for an index
 * outside the list.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

internal class ItemContentTypeLambda(
    private val items: List<MediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
