/*
 * Turns a preferences flow into a non-null OLED background flag stream, and each collect call
 * subscribes upstream again through the collector.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OledBlackBackgroundFlow (private val flow: Flow<Preferences>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            flow.collect(OledBlackBackgroundCollector(collector))
        }
    }
