/*
 * Reloads the browse categories on every catalog configuration emission, without reading the
 * emitted list.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.CatalogConfig
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogCollector(
    private val viewModel: SearchViewModel
) : FlowCollector<List<CatalogConfig>> {
    override suspend fun emit(value: List<CatalogConfig>) {
        viewModel.loadBrowseCategories()
    }
}
