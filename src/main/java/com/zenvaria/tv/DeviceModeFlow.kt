/*
 * Turns a preferences flow into a device-mode override stream, and each collect call starts a new
 * upstream collection.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceModeFlow (private val flow: Flow<Preferences>) : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            flow.collect(DeviceModeCollector(collector))
        }
    }
