package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

/**
 * Content type shared by every mobile Home category row.
 */
internal class MobileHomeRowsContentType(
    private val items: List<Category>
) : (Int) -> Any {
    /**
     * Every row gets the same type, so the lazy list can reuse row compositions.
     */
    override fun invoke(index: Int): Any {
        val category = items[index]
        return "mobile_home_category_row"
    }
}
