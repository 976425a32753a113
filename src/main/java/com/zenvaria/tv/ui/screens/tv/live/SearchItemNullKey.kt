package com.zenvaria.tv.ui.screens.tv.live

/**
 * Ignores its argument and always returns null for any item.
 */
private object SearchItemNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
