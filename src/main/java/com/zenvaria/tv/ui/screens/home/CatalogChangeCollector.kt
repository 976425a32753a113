/*
 * Reloads the home data on every emitted string, ignoring the value itself.
 */
package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogChangeCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.loadHomeData()
    }
}
