/*
 * Turns an index into a key by fetching that list item and passing both to key; an out-of-range
 * index throws.
 */
package com.zenvaria.tv.ui.screens.tv

import kotlin.jvm.internal.Lambda

class CategoryRailItemsIndexedKey(
    val key: (Int, Any?) -> Any?,
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(index, items.get(index))
    }
}
