/*
 * Reloads the browse categories on every category emission; the emitted category itself is never
 * read.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryCollector(
    private val viewModel: SearchViewModel
) : FlowCollector<Category> {
    override suspend fun emit(value: Category) {
        viewModel.loadBrowseCategories()
    }
}
