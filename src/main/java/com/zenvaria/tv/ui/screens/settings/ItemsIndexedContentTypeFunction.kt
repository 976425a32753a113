package com.zenvaria.tv.ui.screens.settings

/**
 * Valid only for indexes 0 until items.size; others throw.
 */
internal class ItemsIndexedContentTypeFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index is bounds-checked; no content type is used
        items[index]
        return null
    }
}
