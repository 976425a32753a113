/*
 * Turns a flow of connection lists into a flow of each list's first connection, with one emission
 * per upstream list.
 */
package com.zenvaria.tv.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstConnectionFlow(
    private val source: Flow<List<HomeServerConnection>>,
) : Flow<HomeServerConnection?> {
    override suspend fun collect(collector: FlowCollector<HomeServerConnection?>) {
        // Every collect call collects the source again and routes each list through
        // FirstConnectionCollector.
        source.collect(FirstConnectionCollector(collector))
    }
}
