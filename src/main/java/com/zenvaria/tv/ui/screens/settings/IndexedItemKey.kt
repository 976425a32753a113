/*
 * Adapts a key function that takes an index and an item into a lookup by index alone; indexes
 * outside the list throw.
 */
package com.zenvaria.tv.ui.screens.settings

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
