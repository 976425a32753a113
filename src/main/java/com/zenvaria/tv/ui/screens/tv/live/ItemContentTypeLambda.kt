/*
 * Maps a list index to its item's content type through contentType.
 */
package com.zenvaria.tv.ui.screens.tv.live

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let(contentType)
}
