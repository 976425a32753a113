/*
 * Builds a JSON payload for each playback or watchlist event and posts it to every configured
 * webhook that accepts that event. Targets are read again from the settings store on every post,
 * so a changed setting takes effect on the next event. The only state kept in memory is the time
 * of the last "progress" post, which throttles progress events across all titles. Network errors
 * are logged for each target and never reach the caller.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Posts playback (start, pause, progress, stop) and watchlist events as JSON to the webhook URLs of
 * the settings: WEBHOOK_URLS_KEY (a JSON array of URLs, or of objects {url, events?, enabled?}) and
 * the single WEBHOOK_URL_KEY, while WEBHOOK_ENABLED_KEY is on (off until set, as Settings shows it). "progress" is sent at most once per
 * WEBHOOK_INTERVAL_KEY seconds (default 60).
 */
@Singleton
class ProgressWebhookRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * A null events set accepts every event.
     */
    private class Target(val url: String, val events: Set<String>?)

    /**
     * Starts at zero, so the first progress event after process start always passes the throttle.
     */
    @Volatile private var lastProgressSentMs = 0L

    private suspend fun targets(): List<Target> {
        val prefs = context.settingsDataStore.data.first()
        // Only an explicit true enables webhooks. An absent key gives no targets.
        if (prefs[WEBHOOK_ENABLED_KEY] != true) return emptyList()
        val list = mutableListOf<Target>()
        prefs[WEBHOOK_URLS_KEY]?.let { json ->
            val array = runCatching { JsonParser.parseString(json) as? JsonArray }.getOrNull()
            array?.forEach { e ->
                when {
                    // A bare string entry is a URL that accepts every event.
                    e.isJsonPrimitive -> list += Target(e.asString, null)
                    e.isJsonObject -> {
                        val o = e.asJsonObject
                        // Only an explicit false disables an entry. A missing "enabled" counts as
                        // on.
                        if (o.get("enabled")?.asBoolean == false) return@forEach
                        val url = o.get("url")?.asString ?: return@forEach
                        // A missing "events" array gives null, meaning all events. An empty array
                        // gives an empty set, which matches no event.
                        list += Target(url, o.getAsJsonArray("events")?.map { it.asString }?.toSet())
                    }
                }
            }
        }
        // The single URL is added after the array's entries.
        prefs[WEBHOOK_URL_KEY]?.takeIf { it.isNotBlank() }?.let { list += Target(it, null) }
        // distinctBy keeps the first occurrence, so an array entry with an event filter wins over
        // the same URL given in WEBHOOK_URL_KEY.
        return list.filter { it.url.isNotBlank() }.distinctBy { it.url }
    }

    private suspend fun post(event: String, payload: JsonObject) {
        // A target matches on the exact event name or on a filter that is a dotted prefix: events
        // {"playback"} accepts "playback.start" but not "playbackstart".
        val targets = targets().filter { t -> t.events == null || event in t.events || t.events.any { event.startsWith("$it.") } }
        if (targets.isEmpty()) return
        // Written into the caller's object after the targets are chosen, so nothing is added when
        // no target matches. An "event" key already in the payload is overwritten.
        payload.addProperty("event", event)
        payload.addProperty("timestamp", System.currentTimeMillis())
        val body = payload.toString()
        // Calls are blocking and run one after another on the IO dispatcher, so a slow URL delays
        // the ones after it. A non-2xx reply is closed without being logged.
        withContext(Dispatchers.IO) {
            targets.forEach { t ->
                runCatching {
                    val request = Request.Builder().url(t.url).post(body.toRequestBody("application/json".toMediaType())).build()
                    okHttpClient.newCall(request).execute().close()
                }.onFailure { Log.w("ProgressWebhook", "webhook $event failed: ${it.message}") }
            }
        }
    }

    suspend fun maybeFireWebhook(
        event: String,
        mediaType: MediaType,
        mediaId: Int,
        title: String,
        season: Int?,
        episode: Int?,
        positionSeconds: Long,
        durationSeconds: Long,
        progressPercent: Int,
        serverItemId: String?
    ) {
        if (event == "progress") {
            // An absent, non-numeric or non-positive interval falls back to 60 seconds.
            val intervalSec = context.settingsDataStore.data.first()[WEBHOOK_INTERVAL_KEY]?.toLongOrNull()?.takeIf { it > 0 } ?: 60L
            val now = System.currentTimeMillis()
            // With 60 s, progress events at 0 s, 30 s and 61 s send the first and the third and
            // drop the second.
            if (now - lastProgressSentMs < intervalSec * 1000L) return
            // Set before posting, so the window starts even when no target matches or the post
            // fails.
            lastProgressSentMs = now
        }
        post(event, JsonObject().apply {
            // Every media type other than TV is reported as "movie".
            addProperty("mediaType", if (mediaType == MediaType.TV) "tv" else "movie")
            addProperty("tmdbId", mediaId)
            addProperty("title", title)
            // A null season or episode is left out of the payload rather than sent as null.
            season?.let { addProperty("season", it) }
            episode?.let { addProperty("episode", it) }
            addProperty("positionSeconds", positionSeconds)
            addProperty("durationSeconds", durationSeconds)
            addProperty("progressPercent", progressPercent)
            serverItemId?.let { addProperty("serverItemId", it) }
        })
    }

    /**
     * Not throttled. The event name is matched against target filters exactly as it is given.
     */
    suspend fun fireWatchlistEvent(event: String, title: String, tmdbId: Int, mediaType: MediaType, year: String? = null) {
        post(event, JsonObject().apply {
            addProperty("mediaType", if (mediaType == MediaType.TV) "tv" else "movie")
            addProperty("tmdbId", tmdbId)
            addProperty("title", title)
            year?.let { addProperty("year", it) }
        })
    }
}
