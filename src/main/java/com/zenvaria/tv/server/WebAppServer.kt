/*
 * Serves a small HTTP API on the device and pushes player state to listeners. run follows the
 * enable and port settings and restarts the server whenever that pair changes, while a child
 * coroutine passes each PlayerStateHolder state to StateSseCollector. serveHttp dispatches each
 * request by method and path and turns any exception into a 400. Every event stream is a pipe: the
 * response reads its input end, and broadcastSse writes to the output ends kept in sseClients. run
 * must be active before a stream is opened, because the per-stream writer is launched in its
 * scope.
 */
package com.zenvaria.tv.server

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.data.api.TmdbApi
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.NotificationPollManager
import com.zenvaria.tv.data.repository.WATCHLIST_API_ENABLED_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_API_PORT_KEY
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.data.repository.toMediaItem
import com.zenvaria.tv.util.Constants
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The on-device HTTP server: the player-state event stream, the POST settings body and the watchlist
 * API. It listens on the watchlist API port while the watchlist API setting is on.
 */
@Singleton
class WebAppServer @Inject constructor(
    @ApplicationContext private val context: Context,
    iptvRepository: IptvRepository,
    private val watchlistRepository: WatchlistRepository,
    homeServerRepository: HomeServerRepository,
    val playerStateHolder: PlayerStateHolder,
    private val tmdbApi: TmdbApi,
    cloudSyncRepository: CloudSyncRepository,
    notificationPollManager: NotificationPollManager,
) {
    /** The open event streams; each gets every broadcast. */
    val sseClients: MutableSet<PipedOutputStream> = ConcurrentHashMap.newKeySet()
    /**
     * Set only inside run; while it is null, openEventStream launches no writer for the new
     * stream.
     */
    private var scope: CoroutineScope? = null
    private var nano: NanoServer? = null

    /** Serves while the caller's scope lives, following the enable and port settings; stops when cancelled. */
    suspend fun run() = withContext(Dispatchers.IO) {
        coroutineScope {
            scope = this
            // A child of this scope, so it is cancelled together with the settings collection
            // below.
            launch { playerStateHolder.state.collect(StateSseCollector(this@WebAppServer)) }
            try {
                // A missing or non-numeric port falls back to DEFAULT_PORT, so a stored "abc" and
                // no stored value both give 8787, and switching between them causes no restart.
                context.settingsDataStore.data
                    .map { (it[WATCHLIST_API_ENABLED_KEY] == true) to (it[WATCHLIST_API_PORT_KEY]?.toIntOrNull() ?: DEFAULT_PORT) }
                    .distinctUntilChanged()
                    .collect { (enabled, port) ->
                        stop()
                        // stop runs first, so the old port is released before the new one is
                        // bound.
                        if (enabled) nano = NanoServer(port, this@WebAppServer).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
                    }
            } finally {
                // Runs on cancellation or when the collection fails, so no server or stream
                // outlives run.
                stop()
            }
        }
    }

    private fun stop() {
        nano?.stop()
        nano = null
        // Closing the writing end lets the response reader reach end of stream; runCatching keeps
        // one failing close from skipping the rest.
        sseClients.forEach { runCatching { it.close() } }
        sseClients.clear()
    }

    fun serveHttp(session: IHTTPSession): Response = runCatching {
        // The trailing slash is dropped, so "/api/state/" matches too, while "/" becomes "" and
        // gets 404.
        val path = session.uri.trimEnd('/')
        when {
            session.method == NanoHTTPD.Method.GET && path == "/api/state" -> json(stateToJson(playerStateHolder.state.value))
            session.method == NanoHTTPD.Method.GET && path == "/api/state/events" -> openEventStream()
            session.method == NanoHTTPD.Method.POST && path == "/api/settings" -> {
                val body = JSONObject(postBody(session))
                // Blocks the request thread until the settings edit is written, so "ok" is sent
                // only afterwards.
                runBlocking { context.settingsDataStore.edit { applyPostSettings(it, body) } }
                json(JSONObject().put("ok", true))
            }
            session.method == NanoHTTPD.Method.GET && path == "/api/watchlist" -> json(JSONArray(watchlistRepository.watchlistItems.value.map(::itemJson)))
            session.method == NanoHTTPD.Method.POST && path == "/api/watchlist" -> addToWatchlist(JSONObject(postBody(session)))
            else -> NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found")
        }
    }.getOrElse { NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, it.message.orEmpty()) }

    /**
     * Null fields are written as JSONObject.NULL so their keys stay present; mediaType TV becomes
     * "tv".
     */
    fun stateToJson(state: PlayerStateHolder.State): JSONObject = JSONObject()
        .put("active", state.isActive)
        .put("title", state.title)
        .put("mediaType", state.mediaType?.name?.lowercase() ?: JSONObject.NULL)
        .put("mediaId", state.mediaId)
        .put("season", state.season ?: JSONObject.NULL)
        .put("episode", state.episode ?: JSONObject.NULL)
        .put("playing", state.isPlaying)
        .put("positionMs", state.positionMs)
        .put("durationMs", state.durationMs)
        .put("updatedAt", state.updatedAtMs)

    /** Sends [json] as one event to every open stream; a stream that fails is dropped. */
    fun broadcastSse(json: String) {
        // An SSE event is "data: " followed by the payload and ended by a blank line.
        val bytes = "data: $json\n\n".toByteArray(Charsets.UTF_8)
        sseClients.forEach { out ->
            try {
                out.write(bytes)
                out.flush()
            } catch (e: IOException) {
                // The concurrent key set allows removal while it is being iterated.
                sseClients.remove(out)
            }
        }
    }

    private fun openEventStream(): Response {
        val out = PipedOutputStream()
        // The pipe buffers 64 KiB; once it is full, writes block until the response reads.
        val input = PipedInputStream(out, 64 * 1024)
        sseClients.add(out)
        scope?.launch { writeSseStream(out, this@WebAppServer) }
        return NanoHTTPD.newChunkedResponse(Response.Status.OK, "text/event-stream", input).apply {
            addHeader("Cache-Control", "no-cache")
        }
    }

    /** Looks the title up on TMDB, takes the most popular film or series hit and puts it on the watchlist. */
    private fun addToWatchlist(body: JSONObject): Response {
        val title = body.getString("title")
        // Any value other than "movie" or "tv" becomes null, so the type filter is skipped.
        val type = body.optString("type").takeIf { it == "movie" || it == "tv" }
        // Results that are neither films nor series are dropped before sorting.
        val hits = runBlocking { tmdbApi.searchMulti(Constants.TMDB_API_KEY, title, "en-US") }.results
            .filter { it.mediaType == "movie" || it.mediaType == "tv" }
            .filter { type == null || it.mediaType == type }
            .sortedWith(PopularityComparator())
        val hit = hits.firstOrNull()
            ?: return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "No match for $title")
        // Only a "tv" hit becomes a series; every other hit is stored as a film.
        val item = hit.toMediaItem(if (hit.mediaType == "tv") MediaType.TV else MediaType.MOVIE)
        runBlocking { watchlistRepository.addToWatchlist(item.mediaType, item.id, item) }
        return json(itemJson(item), Response.Status.CREATED)
    }

    private fun itemJson(item: MediaItem) = JSONObject()
        .put("id", item.id).put("mediaType", item.mediaType.name.lowercase()).put("title", item.title).put("year", item.year)

    private fun postBody(session: IHTTPSession): String {
        val files = HashMap<String, String>()
        // The raw body is found under "postData" only for bodies NanoHTTPD does not parse as a
        // form, so a form-encoded POST gives "" and JSONObject("") fails with a 400.
        session.parseBody(files)
        return files["postData"].orEmpty()
    }

    private fun json(body: Any, status: Response.Status = Response.Status.OK): Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", body.toString())

    internal companion object {
        // Used when the port setting is missing or not a number.
        const val DEFAULT_PORT = 8787
    }
}
