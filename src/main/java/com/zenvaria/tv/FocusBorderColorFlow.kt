/*
 * Turns a preferences flow into a focus-border color stream that collects upstream again on each
 * collect and forwards nullable values.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FocusBorderColorFlow (private val flow: Flow<Preferences>) : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            flow.collect(FocusBorderColorCollector(collector))
        }
    }
