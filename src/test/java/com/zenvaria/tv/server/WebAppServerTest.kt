/*
 * Starts MainActivity with the watchlist API enabled on a free port and checks its HTTP server
 * from outside over real sockets. The settings are written in the init block, before the rule
 * launches the activity, and are cleared after the test. The single test runs in order: it waits
 * until the port accepts connections, reads the server-sent state stream, posts partial settings,
 * then adds a title to the watchlist and finds it on Home.
 */
package com.zenvaria.tv.server

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.SYNC_SERVER_URL_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_API_ENABLED_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_API_PORT_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_ENABLED_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URL_KEY
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class WebAppServerTest {
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once so the app can
     * bind that port later.
     */
    private val port = ServerSocket(0).use { it.localPort }

    init {
        StandIns.start()
        TestStores.reset(settings = { it[WATCHLIST_API_ENABLED_KEY] = true; it[WATCHLIST_API_PORT_KEY] = port.toString() })
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun clearSettings() { TestStores.reset() }

    /**
     * Each check first runs 50 ms of main-looper work, so queued main-thread tasks such as the
     * app's start-up make progress between checks.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Writing the body sends the request with its JSON; without a body the connection opens only
     * when a response field or stream is first read.
     */
    private fun open(path: String, method: String = "GET", body: String? = null): HttpURLConnection =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            readTimeout = 10_000
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
        }

    @Test
    fun theServerStreamsPlayerStateTakesSettingsAndAddsToTheWatchlist() {
        // Home is asked for at once (the request waits for the app's start) and loads while the server is tried.
        rule.activity.routeRequests.value = "home"
        // A successful TCP connect shows that the server is listening.
        waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }

        // Event stream: the current state at once, then each change.
        val events = open("/api/state/events")
        assertEquals("text/event-stream", events.contentType)
        val lines = events.inputStream.bufferedReader()
        // The first event arrives without any change and carries an inactive state.
        assertTrue(lines.readLine().startsWith("data: {\"active\":false"))
        rule.activity.webAppServer.playerStateHolder.update("Orbit of Ash", MediaType.MOVIE, 9102, null, null, true, 5_000, 60_000)
        // Reads lines until the update shows up; each event line starts with "data: ", which is
        // stripped before the JSON is parsed.
        val changed = generateSequence { lines.readLine() }.first { it.contains("Orbit of Ash") }
        val state = JSONObject(changed.removePrefix("data: "))
        assertEquals(true, state.getBoolean("playing"))
        assertEquals(5_000L, state.getLong("positionMs"))
        events.disconnect()

        // POST settings: only the fields given are written.
        val posted = open("/api/settings", "POST", """{"webhook_enabled":true,"webhook_url":"http://127.0.0.1:9/hook"}""")
        assertEquals(200, posted.responseCode)
        val prefs = runBlocking { rule.activity.settingsDataStore.data.first() }
        assertEquals(true, prefs[WEBHOOK_ENABLED_KEY])
        assertEquals("http://127.0.0.1:9/hook", prefs[WEBHOOK_URL_KEY])
        // A key absent from the posted body stays unset rather than being cleared or defaulted.
        assertEquals(null, prefs[SYNC_SERVER_URL_KEY])

        // Watchlist API: the most popular hit of the title goes on the watchlist and shows on Home.
        val added = open("/api/watchlist", "POST", """{"title":"Lantern Keeper"}""")
        assertEquals(201, added.responseCode)
        // The response body holds the id of the title that was added.
        assertEquals(9101, JSONObject(added.inputStream.bufferedReader().readText()).getInt("id"))
        waitUntil { rule.activity.watchlistRepository.watchlistItems.value.map { it.id } == listOf(9101) }
        waitUntil { rule.onAllNodes(hasTestTag("home_row_title") and hasText("My Watchlist")).fetchSemanticsNodes().isNotEmpty() }
    }
}
