/*
 * Turns a preferences flow into a non-null theme-name stream by routing each collection through
 * the defaulting collector.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeFlow (private val flow: Flow<Preferences>) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            flow.collect(ThemeCollector(collector))
        }
    }
