/*
 * Turns each preferences snapshot from the upstream flow into one triple of Continue Watching
 * placement, hidden flag and sort order, with one triple emitted for each upstream emission.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.datastore.preferences.core.Preferences
import com.zenvaria.tv.data.repository.CW_HIDDEN_KEY
import com.zenvaria.tv.data.repository.CW_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.CW_SORT_ORDER_KEY
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContinueWatchingPrefsFlow(private val upstream: Flow<Preferences>) : Flow<Triple<String?, Boolean, Int>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, Boolean, Int>>) {
        upstream.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // A missing placement stays null, and a missing hidden flag reads as false.
                val placement = value[CW_PLACEMENT_KEY]
                val hidden = value[CW_HIDDEN_KEY] ?: false
                // The sort order is stored as a string, so a missing or non-numeric value such as
                // "abc" becomes 0.
                val sort = value[CW_SORT_ORDER_KEY]?.toIntOrNull() ?: 0
                collector.emit(Triple(placement, hidden, sort))
            }
        })
    }
}
