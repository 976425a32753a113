/*
 * Gives every known-for index a null content type, after reading the item so bad indexes throw.
 */
package com.zenvaria.tv.ui.components

import com.zenvaria.tv.data.model.MediaItem

internal class KnownForItemContentType(
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
