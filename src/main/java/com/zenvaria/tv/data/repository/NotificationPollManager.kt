/*
 * Polls a sync server for new in-app notifications and publishes them as a shared flow. Each pass
 * reads the server URL from settings afresh, asks for notifications after the highest id seen, and
 * emits them in response order. A missing URL, a failed request or a body that is not a JSON array
 * gives an empty pass, and the loop waits and tries again.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/** A message shown as an in-app toast. */
data class AppNotification(val title: String, val message: String)

/**
 * Hands in-app notifications to the root, which shows each one as a toast. While the root collects
 * [notifications], the sync server (SYNC_SERVER_URL_KEY) is asked every [POLL_INTERVAL_MS] for the
 * notifications after the last one seen.
 */
@Singleton
class NotificationPollManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Highest notification id read so far; it stays on the instance, so a restarted loop does not
     * fetch again what was already emitted.
     */
    private var lastSeenId = 0L

    /**
     * With WhileSubscribed and no replay, the loop stops when the last collector leaves, and a
     * later collector gets only newer notifications.
     */
    val notifications: SharedFlow<AppNotification> = flow {
        while (true) {
            poll().forEach { emit(it) }
            delay(POLL_INTERVAL_MS)
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed())

    private suspend fun poll(): List<AppNotification> {
        val base = context.settingsDataStore.data.first()[SYNC_SERVER_URL_KEY]?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
            ?: return emptyList()
        val body = runCatching {
            okHttpClient.newCall(Request.Builder().url("$base/api/notifications?since=$lastSeenId").build()).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        }.getOrNull() ?: return emptyList()
        val items = runCatching { JSONArray(body) }.getOrNull() ?: return emptyList()
        return (0 until items.length()).map { i ->
            val item = items.getJSONObject(i)
            // If a response holds ids 3 and 5, this becomes 5 and the next request asks since=5.
            lastSeenId = maxOf(lastSeenId, item.getLong("id"))
            AppNotification(item.optString("title"), item.optString("message"))
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 15_000L
    }
}
