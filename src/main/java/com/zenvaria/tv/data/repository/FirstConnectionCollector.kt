/*
 * Wraps a collector of single optional connections so it can receive whole connection lists,
 * forwarding only each list's first element.
 */
package com.zenvaria.tv.data.repository

import kotlinx.coroutines.flow.FlowCollector

class FirstConnectionCollector(
    private val collector: FlowCollector<HomeServerConnection?>,
) : FlowCollector<List<HomeServerConnection>> {
    override suspend fun emit(value: List<HomeServerConnection>) {
        // An empty list still emits, passing null rather than being skipped.
        collector.emit(value.firstOrNull())
    }
}
