/*
 * Shows a toast for the current app notification and renders nothing while the state holds null.
 */
package com.zenvaria.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenvaria.tv.data.repository.AppNotification

@Composable
internal fun AnimatedVisibilityScope.AnimatedAppNotificationContent(activeAppNotif: MutableState<AppNotification?>) {
    val notification = activeAppNotif.value ?: return
    AppNotificationToast(notification)
}
