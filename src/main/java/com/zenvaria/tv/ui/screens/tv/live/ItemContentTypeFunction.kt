/*
 * Turns a list index into the content type that contentType returns for that item.
 */
package com.zenvaria.tv.ui.screens.tv.live

class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType.invoke(items.get(index))
}
