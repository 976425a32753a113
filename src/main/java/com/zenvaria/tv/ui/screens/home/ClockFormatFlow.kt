package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each value of the upstream flow through [ClockFormatCollector] before handing it on.
 */
class ClockFormatFlow(
    private val upstream: Flow<String?>
) : Flow<String> {
    /**
     * Every collect call starts a new collection of upstream; collectors share nothing.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ClockFormatCollector(collector))
    }
}
