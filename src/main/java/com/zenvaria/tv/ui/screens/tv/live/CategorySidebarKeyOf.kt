package com.zenvaria.tv.ui.screens.tv.live

/** Maps a list index to the key of the category at that index. */
internal class CategorySidebarKeyOf(
    private val key: (LiveCategory) -> Any,
    private val items: List<LiveCategory>
) : (Int) -> Any {
    /**
     * Keys must be unique across items. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
