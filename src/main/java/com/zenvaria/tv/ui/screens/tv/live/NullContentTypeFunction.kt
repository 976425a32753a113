/*
 * Returns null for any item; INSTANCE holds one shared object.
 */
package com.zenvaria.tv.ui.screens.tv.live

class NullContentTypeFunction : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null

    companion object {
        @JvmField
        val INSTANCE = NullContentTypeFunction()
    }
}
