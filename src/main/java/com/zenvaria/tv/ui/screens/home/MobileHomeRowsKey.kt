package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

/**
 * LazyList keys for Home rows: applies [key] to the category at each index.
 */
internal class MobileHomeRowsKey(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    /**
     * The index must be valid for items; otherwise it throws.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
