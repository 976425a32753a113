/*
 * Collapses each emitted config list into one pipe-separated string, so two configs emit
 * "a:A:u|b:B:" downstream.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogSummaryCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<List<CatalogConfig>> {
    override suspend fun emit(value: List<CatalogConfig>) {
        downstream.emit(
            value.joinToString("|", transform = CatalogConfigSummary)
        )
    }
}
