/*
 * Turns an index into a key by passing it with its list item to the key function.
 */
package com.zenvaria.tv.ui.screens.settings

internal class ItemsIndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
