/*
 * Turns a key function of index and item into an index-only key, fetching the item at that index.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

internal class ItemKeyLambda(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
