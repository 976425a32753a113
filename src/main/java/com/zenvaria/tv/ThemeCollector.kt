/*
 * Maps every preferences snapshot to its theme name, and uses "Midnight" when no theme has been
 * stored.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import com.zenvaria.tv.util.THEME_KEY
import kotlinx.coroutines.flow.FlowCollector

class ThemeCollector (private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[THEME_KEY] ?: "Midnight")
        }
    }
