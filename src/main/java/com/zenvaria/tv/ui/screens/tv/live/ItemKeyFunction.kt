/*
 * Maps a list index to the key computed from that item.
 */
package com.zenvaria.tv.ui.screens.tv.live

class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.key.invoke(items.get(index))
}
