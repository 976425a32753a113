package com.zenvaria.tv.ui.screens.search

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the browse categories whenever the placement settings change. */
internal class PlacementCollector(
    private val viewModel: SearchViewModel
) : FlowCollector<Triple<String?, String?, String?>> {
    /**
     * The emitted values are ignored, and any placement change triggers a full reload.
     */
    override suspend fun emit(value: Triple<String?, String?, String?>) {
        viewModel.loadBrowseCategories()
    }
}
