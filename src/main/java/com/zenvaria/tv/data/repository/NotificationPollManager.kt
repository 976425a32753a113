package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A message shown as an in-app toast. */
data class AppNotification(val title: String, val message: String)

/** Hands in-app notifications to the root, which shows each one as a toast. */
@Singleton
class NotificationPollManager @Inject constructor() {
    private val _notifications = MutableSharedFlow<AppNotification>(extraBufferCapacity = 16)
    val notifications: SharedFlow<AppNotification> = _notifications.asSharedFlow()
}
