package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each value of the upstream flow through [MappedFlowCollector] before handing it on.
 */
class HomeViewModelMappedFlow(
    private val upstream: Flow<String?>
) : Flow<String> {
    /**
     * Every collect call starts a new collection of upstream; collectors share nothing.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(MappedFlowCollector(collector))
    }
}
