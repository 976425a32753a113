package com.zenvaria.tv.ui.screens.tv

import kotlin.jvm.internal.Lambda

/**
 * Index must be within items.size, since get runs before the constant is returned.
 */
class CategoryRailItemsIndexedType(
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    // Every category group item shares the same content type.
    override fun invoke(index: Int): Any? {
        val group = items.get(index)
        return "category_group"
    }
}
