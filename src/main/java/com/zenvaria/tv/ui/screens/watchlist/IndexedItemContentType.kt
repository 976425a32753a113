package com.zenvaria.tv.ui.screens.watchlist

import com.zenvaria.tv.data.model.MediaItem

// Grid items carry no content type.
class IndexedItemContentType(
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept so an out-of-range index still throws.
        items[index]
        return null
    }
}
