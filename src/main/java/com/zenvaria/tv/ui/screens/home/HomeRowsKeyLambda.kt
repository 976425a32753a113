/*
 * Adapts an (index, Category) key function into an index-only key lookup over the given list.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

class HomeRowsKeyLambda(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
