/*
 * Maps every preferences snapshot to its device-mode override value, and passes null downstream
 * when that key has no stored value.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import com.zenvaria.tv.util.DEVICE_MODE_OVERRIDE_KEY
import kotlinx.coroutines.flow.FlowCollector

class DeviceModeCollector (private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[DEVICE_MODE_OVERRIDE_KEY])
        }
    }
