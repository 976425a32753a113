/*
 * Exposes a preferences flow as a String flow: each collect call subscribes to the upstream flow
 * again and hands every snapshot to ActiveProfileCollector together with the profile-id state.
 */
package com.zenvaria.tv

import androidx.compose.runtime.State
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveProfileFlow (private val flow: Flow<Preferences>, private val activeProfileIdState: State<String?>) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            flow.collect(ActiveProfileCollector(collector, activeProfileIdState))
        }
    }
