/*
 * Returns contentType applied to the item at a given list index.
 */
package com.zenvaria.tv.ui.screens.tv.live

class ItemContentTypeLambda2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let(contentType)
}
