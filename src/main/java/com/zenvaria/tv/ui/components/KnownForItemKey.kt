/*
 * Builds each item key by passing the index and its list item to key.
 */
package com.zenvaria.tv.ui.components

import com.zenvaria.tv.data.model.MediaItem

internal class KnownForItemKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
