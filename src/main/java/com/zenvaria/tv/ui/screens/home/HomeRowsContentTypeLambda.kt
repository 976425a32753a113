/*
 * Maps each row index to a lazy-list content type, so rows of the same kind can reuse each other's
 * compositions.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

class HomeRowsContentTypeLambda(
    private val items: List<Category>,
) : Function1<Int, String> {
    override fun invoke(index: Int): String {
        val category = items[index]
        return when {
            // The collection prefix is checked first, so a collection row titled "Top 10" still
            // counts as a collection row.
            category.id.startsWith("collection_row_") -> "home_collection_row"
            category.title.contains("Top 10", ignoreCase = true) -> "home_ranked_row"
            else -> "home_category_row"
        }
    }
}
