/*
 * Shows each emitted notification by setting the shared state, then clears it after 4000 ms; emit
 * suspends through the delay, so notifications are handled one at a time.
 */
package com.zenvaria.tv

import androidx.compose.runtime.MutableState
import com.zenvaria.tv.data.repository.AppNotification
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ZenvariaAppNotificationCollector(
    private val activeAppNotif: MutableState<AppNotification?>,
) : FlowCollector<AppNotification> {
    override suspend fun emit(notif: AppNotification) {
        activeAppNotif.value = notif
        delay(4000)
        activeAppNotif.value = null
    }
}
