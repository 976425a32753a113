package com.zenvaria.tv.ui.screens.player

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.HOME_SERVER_CONNECTIONS_KEY
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.WEBHOOK_ENABLED_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URLS_KEY
import com.zenvaria.tv.data.repository.getStreamDataStore
import com.zenvaria.tv.data.repository.traktRepository
import com.zenvaria.tv.navigation.Screen
import com.zenvaria.tv.navigation.playerArguments
import com.zenvaria.tv.navigation.playerDestination
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.zenvaria.tv.TestStores
import java.time.Duration

/** The player on its route (after a placeholder for Details), with the addon and webhook stand-ins installed as a user would, driven by the remote's keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerScreenTest {
    init {
        StandIns.start()
        TestStores.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val profiles = ProfileManager(context, ProfileRepository(context))
    private lateinit var nav: NavHostController
    private val streams by lazy {
        StreamRepository(context, profiles, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, profiles, OkHttpClient()))
    }

    @Before
    fun setUp() = runBlocking {
        StandIns.start()
        org.robolectric.shadows.ShadowLog.stream = System.out
        streams.addCustomAddon(StandIns.addon.url).getOrThrow()
        context.settingsDataStore.edit {
            it[WEBHOOK_URLS_KEY] = """["${StandIns.webhook!!.url}/hook"]"""
            it[WEBHOOK_ENABLED_KEY] = true
        }
        // The activity sets its own content once its auth check has answered: the test's comes after.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("login_submit")).fetchSemanticsNodes().isNotEmpty() }
        rule.activity.setContent {
            val controller = rememberNavController()
            nav = controller
            NavHost(controller, startDestination = "start") {
                composable("start") {}
                composable(Screen.Player.route, arguments = playerArguments, content = playerDestination(controller))
            }
        }
        rule.waitForIdle()
    }

    // Settings outlive a test here: the next test starts without this one's history and webhooks.
    // The edit runs off the main thread, which keeps running the app's pending saves meanwhile.
    @After
    fun tearDown() {
        StandIns.addon.mediaDelayMs.clear()
        val key = traktRepository(context, profiles).localContinueWatchingKey()
        // The film's last good source too: each test's own pick marks the source that plays.
        val lastGood = streams.lastGoodPlaybackKey(MediaType.MOVIE, 9104, null, null)
        val cleanup = Thread { runBlocking {
            context.settingsDataStore.edit { it.remove(key); it.remove(WEBHOOK_URLS_KEY); it.remove(WEBHOOK_ENABLED_KEY); it.remove(HOME_SERVER_CONNECTIONS_KEY) }
            context.getStreamDataStore().edit { it.remove(lastGood) }
        } }
        cleanup.start()
        while (cleanup.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
    }

    private fun open(route: String) {
        rule.runOnUiThread { nav.navigate(route) }
    }

    /** Runs the app (and ExoPlayer's clock) until [done] holds, at most [maxMs] of device time. */
    private fun playUntil(maxMs: Long, done: () -> Boolean) {
        var waited = 0L
        while (!done() && waited < maxMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(25)
            waited += 100
        }
        assertTrue("condition not reached in $maxMs ms: ${listOf("player_position", "player_status", "player_error").map { text(it) }}", done())
    }

    private fun nodes(tag: String): SemanticsNodeInteractionCollection = rule.onAllNodesWithTag(tag, useUnmergedTree = true)

    private fun text(tag: String): String = nodes(tag).fetchSemanticsNodes().firstOrNull()
        ?.config?.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    private fun shows(text: String): Boolean = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The focused row of the track modal's columns. */
    private fun focusedRow(): String = rule.onAllNodes(hasAnyAncestor(hasTestTag("track_row_focused")), useUnmergedTree = true).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString { t -> t.text } }.joinToString(" ")

    /** Presses and releases a key of the remote, as the activity gets it, then lets the app answer. */
    private fun key(code: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
        }
    }

    @Test
    fun filmPickedInDetailsPlaysAtOnceThenItsSourcesAndSubtitlesFollowAndStoppingSavesItsPosition() {
        StandIns.addon.mediaSeconds = 60
        // As Details opens it: the picked source's URL, no IMDb id (the player resolves Midnight Ferry's itself).
        open(Screen.Player.createRoute(MediaType.MOVIE, 9104, null, "Midnight Ferry", streamUrl = "${StandIns.addon.url}/media/simulated-720.wav"))
        playUntil(20_000) { text("player_position").let { it.isNotEmpty() && !it.startsWith("0:00 ") } }
        assertTrue(text("player_position").endsWith("1:00"))
        playUntil(10_000) { shows("Sources (3)") && shows("Subtitles (2)") }

        // The remote: to the Sources button, open it on the playing source (the 720p, last), pick the 1080p above it.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_ENTER)
        assertTrue(focusedRow(), focusedRow().startsWith("✓ 720p"))
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_ENTER)
        playUntil(10_000) { shows("Stand-in 1080p") }
        playUntil(10_000) { text("player_position").let { it.isNotEmpty() && !it.startsWith("0:00 ") } }

        key(KeyEvent.KEYCODE_BACK)
        playUntil(60_000) { StandIns.webhook!!.events().contains("pause") }
        assertEquals("start", nav.currentDestination?.route)
        assertEquals("start", StandIns.webhook!!.events().first())
        // The save after the pause webhook writes the stopping position.
        val trakt = traktRepository(context, profiles)
        playUntil(5_000) { runBlocking { trakt.getLocalContinueWatching() }.any { it.id == 9104 && it.resumePositionSeconds > 0 } }
        val saved = runBlocking { trakt.getLocalContinueWatching() }.single { it.id == 9104 }
        assertTrue("${saved.resumePositionSeconds}", saved.resumePositionSeconds in 1..50)

        // Opened again without a start position, the film resumes where it stopped.
        open(Screen.Player.createRoute(MediaType.MOVIE, 9104, null, "Midnight Ferry"))
        playUntil(20_000) { text("player_position").isNotEmpty() }
        val (m, s) = text("player_position").substringBefore(" /").split(":").map { it.toInt() }
        assertTrue(text("player_position"), m * 60 + s >= saved.resumePositionSeconds)
    }

    @Test
    fun aSourcePickedWhileAnEarlierPickStillResolvesStaysPicked() {
        StandIns.addon.mediaSeconds = 60
        // The 2160p copy answers eight seconds late, the others at once.
        StandIns.addon.mediaDelayMs["simulated-cam"] = 8_000
        open(Screen.Player.createRoute(MediaType.MOVIE, 9104, null, "Midnight Ferry", streamUrl = "${StandIns.addon.url}/media/simulated-720.wav"))
        playUntil(10_000) { shows("Sources (3)") }

        // The 2160p (two above the playing 720p) is picked, then the 1080p while the 2160p still resolves.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_ENTER)
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_ENTER)
        key(KeyEvent.KEYCODE_ENTER)
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_ENTER)
        playUntil(10_000) { shows("Stand-in 1080p") }
        // The 2160p's resolve ends meanwhile: the later pick stays.
        val end = System.currentTimeMillis() + 10_000
        playUntil(60_000) { System.currentTimeMillis() > end }
        assertTrue(shows("Stand-in 1080p"))
        assertFalse(shows("Stand-in 2160p"))
    }

    /** Runs what the app has to do now, in real time, while its clock stands still, until [done] holds (at most 10 s). */
    private fun runWithClockStill(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertTrue(done())
    }

    @Test
    fun aSourcePickedWhileAutoplayWaitsForTheHomeServerStaysPicked() {
        StandIns.addon.mediaSeconds = 60
        // With a home server paired, autoplay waits four seconds of the app's clock for its copy.
        TestStores.pairPlex(rule.activity)
        open(Screen.Player.createRoute(MediaType.MOVIE, 9104, null, "Midnight Ferry"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        runWithClockStill { shows("Sources (3)") }

        // The user picks the 1080p, second in the list, before that wait ends; autoplay's pick would be the 2160p.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_ENTER)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_ENTER)
        runWithClockStill { shows("Stand-in 1080p") }
        val end = System.currentTimeMillis() + 3_000
        playUntil(20_000) { System.currentTimeMillis() > end }
        assertTrue(shows("Stand-in 1080p"))
        assertFalse(shows("Stand-in 2160p"))
    }

    @Test
    fun unknownTitleShowsNoSourcesAndAnEpisodeEndOffersTheNextEpisode() {
        open(Screen.Player.createRoute(MediaType.MOVIE, 1, "tt7777777", "Unknown"))
        playUntil(5_000) { text("player_error").startsWith("No streams found") }

        StandIns.addon.mediaSeconds = 3
        rule.runOnUiThread { nav.popBackStack() }
        open(Screen.Player.createRoute(MediaType.TV, 7202, null, "The Quiet Office", 1, 1))
        playUntil(20_000) { nodes("next_episode_card").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(shows("S1E2 · Episode 2"))
        playUntil(60_000) { StandIns.webhook!!.events().contains("stop") }
        // "Play next" has the focus: ENTER opens the next episode in the player's place.
        key(KeyEvent.KEYCODE_ENTER)
        playUntil(5_000) { nav.currentBackStackEntry?.arguments?.getInt("episode") == 2 }
        playUntil(20_000) { text("player_position").isNotEmpty() }
    }

    @Test
    fun episodeSubtitlesAreOfferedByLanguageAndKeysPickSubtitleAndAudioThenBackReturns() {
        StandIns.addon.mediaSeconds = 60
        open(Screen.Player.createRoute(MediaType.TV, 7202, null, "The Quiet Office", 1, 1))
        playUntil(20_000) { shows("Subtitles (3)") && text("player_position").isNotEmpty() }

        // Sources → Subtitles, ENTER: the languages, "Off" first (no subtitle chosen), then each with its count.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals("● Off", focusedRow())
        assertTrue(shows("English") && shows("Spanish"))
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("English 2", focusedRow())
        // ENTER on a language steps into its subtitles, each with its match to the playing stream.
        key(KeyEvent.KEYCODE_ENTER)
        assertTrue(focusedRow(), focusedRow().startsWith("English (80%)") && focusedRow().endsWith("Northern.Crown.S01E01.1080p.WEB"))
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focusedRow(), focusedRow().startsWith("English (60%)") && focusedRow().endsWith("Northern.Crown.S01E01.720p.HDTV"))
        key(KeyEvent.KEYCODE_ENTER)
        assertTrue(nodes("track_modal").fetchSemanticsNodes().isEmpty())

        // Focus is back on Subtitles: RIGHT to Audio, ENTER, ENTER picks the stream's track.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_ENTER)
        // The stream reloads with the subtitle; its track is listed once it is prepared again.
        playUntil(5_000) { focusedRow() == "Track 1" }
        key(KeyEvent.KEYCODE_ENTER)
        assertTrue(nodes("track_modal").fetchSemanticsNodes().isEmpty())

        // Reopened, the chosen subtitle's language is marked and active.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals("● English 2", focusedRow())
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(nodes("track_modal").fetchSemanticsNodes().isEmpty())
        key(KeyEvent.KEYCODE_BACK)
        playUntil(5_000) { nav.currentDestination?.route == "start" }
    }
}
