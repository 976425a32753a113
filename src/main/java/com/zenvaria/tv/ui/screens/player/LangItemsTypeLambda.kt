package com.zenvaria.tv.ui.screens.player

import kotlin.jvm.internal.Lambda

// ContentType lambda for LangPanel LazyColumn items
class LangItemsTypeLambda(
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The item is read only for its bounds check, and every row shares a null content type.
     */
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
