package com.zenvaria.tv.ui.screens.tv.live

/** Maps a list index to the content type of the category at that index. */
internal class CategorySidebarContentTypeOf(
    private val contentType: (LiveCategory) -> Any?,
    private val items: List<LiveCategory>
) : (Int) -> Any? {
    /**
     * index must lie within items. The result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
