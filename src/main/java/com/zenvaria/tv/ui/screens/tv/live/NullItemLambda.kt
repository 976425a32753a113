/*
 * A function that ignores its argument and always returns null.
 */
package com.zenvaria.tv.ui.screens.tv.live

object NullItemLambda : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
