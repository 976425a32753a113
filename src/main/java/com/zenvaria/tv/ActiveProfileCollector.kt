package com.zenvaria.tv

import androidx.compose.runtime.State
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** On every settings change, passes on the active profile id, "default" while none is active. */
class ActiveProfileCollector(
    private val collector: FlowCollector<String>,
    private val activeProfileIdState: State<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(activeProfileIdState.value ?: "default")
    }
}
