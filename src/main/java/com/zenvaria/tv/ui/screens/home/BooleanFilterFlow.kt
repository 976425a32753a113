/*
 * Wraps an upstream Boolean flow so that each collector receives only its true emissions, filtered
 * through BooleanFilterCollector.
 */
package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFilterFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            BooleanFilterCollector(collector)
        )
    }
}
