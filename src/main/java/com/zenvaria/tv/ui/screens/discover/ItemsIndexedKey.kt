/*
 * Adapts an (index, item) key function to an index-only lambda.
 */
package com.zenvaria.tv.ui.screens.discover

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
