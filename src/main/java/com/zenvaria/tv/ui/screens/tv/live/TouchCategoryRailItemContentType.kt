package com.zenvaria.tv.ui.screens.tv.live

// Maps a lazy list index to the content type of the item at that position.
internal class TouchCategoryRailItemContentType(
    private val contentType: (TouchCategoryRailItem) -> Any?,
    private val items: List<TouchCategoryRailItem>
) : (Int) -> Any? {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
