/*
 * Maps a list index to a content-type string chosen by row kind and the item's media type.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem

private class ItemContentTypeOf(
    private val items: List<MediaItem>,
    private val isCollectionRow: Boolean,
    private val isRanked: Boolean,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        val item = items[index]
        // A collection row overrides ranking; otherwise only indices 0–9 of a ranked row get the
        // ranked suffix, so index 10 falls back to "<name>_card".
        return if (isCollectionRow) {
            "collection_tile"
        } else if (isRanked && index < 10) {
            "${item.mediaType.name}_ranked_card"
        } else {
            "${item.mediaType.name}_card"
        }
    }
}
