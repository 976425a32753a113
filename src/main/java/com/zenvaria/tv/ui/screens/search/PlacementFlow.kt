/*
 * Turns a preferences flow into placement triples by wrapping each downstream collector in a
 * mapping collector.
 */
package com.zenvaria.tv.ui.screens.search

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlacementFlow(
    private val upstream: Flow<Preferences>
) : Flow<Triple<String?, String?, String?>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, String?, String?>>) {
        // Unchanged preferences still produce a fresh triple, since nothing filters repeats.
        upstream.collect(PlacementMapCollector(collector))
    }
}
