/*
 * Maps a list index to the key computed from that item.
 */
package com.zenvaria.tv.ui.screens.tv.live

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].let(key)
}
