/*
 * Ignores its argument and always yields null as the content type.
 */
package com.zenvaria.tv.ui.screens.tv.live

private object SearchItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
