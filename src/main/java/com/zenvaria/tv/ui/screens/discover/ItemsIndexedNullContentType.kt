package com.zenvaria.tv.ui.screens.discover

/**
 * The lookup still throws for an index outside items.
 */
class ItemsIndexedNullContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up but the content type is always null.
        items[index]
        return null
    }
}
