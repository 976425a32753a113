/*
 * Maps every preferences snapshot to the OLED black background flag, and treats a missing key as
 * false so that downstream always receives a Boolean.
 */
package com.zenvaria.tv

import androidx.datastore.preferences.core.Preferences
import com.zenvaria.tv.util.OLED_BLACK_BACKGROUND_KEY
import kotlinx.coroutines.flow.FlowCollector

class OledBlackBackgroundCollector (private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[OLED_BLACK_BACKGROUND_KEY] ?: false)
        }
    }
