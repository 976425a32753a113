package com.zenvaria.tv.ui.screens.settings

// Content type lookup for indexed list items; every item has no content type.
private class IndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index is still bounds-checked against items; the result is always null.
        items[index]
        return null
    }
}
