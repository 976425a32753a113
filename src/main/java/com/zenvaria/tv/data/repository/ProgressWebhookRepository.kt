package com.zenvaria.tv.data.repository

import android.content.Context
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The user's webhooks (settings: enabled flag, URLs with their events): each event is POSTed as JSON
 * to every URL that takes it (a URL with no events listed takes all). A failed POST is skipped.
 */
@Singleton
class ProgressWebhookRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
) {
    suspend fun fireWatchlistEvent(event: String, title: String, tmdbId: Int, mediaType: MediaType, year: String? = null) {
        post(event, JSONObject().apply {
            put("event", event)
            put("title", title)
            put("tmdbId", tmdbId)
            put("mediaType", if (mediaType == MediaType.MOVIE) "movie" else "tv")
            year?.takeIf { it.isNotBlank() }?.let { put("year", it) }
            put("timestamp", System.currentTimeMillis())
        })
    }

    private suspend fun post(event: String, body: JSONObject) = withContext(Dispatchers.IO) {
        val prefs = context.settingsDataStore.data.first()
        if (prefs[WEBHOOK_ENABLED_KEY] != true) return@withContext
        val urls = parseWebhookUrlConfigs(prefs[WEBHOOK_URLS_KEY]).ifEmpty {
            prefs[WEBHOOK_URL_KEY]?.takeIf { it.isNotBlank() }?.let { listOf(WebhookUrlConfig(it.trim())) }.orEmpty()
        }
        urls.filter { it.events.isEmpty() || event in it.events }.forEach { config ->
            runCatching {
                val request = Request.Builder().url(config.url)
                    .post(body.toString().toRequestBody("application/json".toMediaType())).build()
                client.newCall(request).execute().close()
            }
        }
    }
}
