/*
 * Maps every preferences snapshot to its focus-border color value, and emits null downstream when
 * that key is unset.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import com.zenvaria.tv.util.FOCUS_BORDER_COLOR_KEY
import kotlinx.coroutines.flow.FlowCollector

class FocusBorderColorCollector (private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[FOCUS_BORDER_COLOR_KEY])
        }
    }
