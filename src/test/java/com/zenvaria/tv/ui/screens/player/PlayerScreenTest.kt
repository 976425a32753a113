package com.zenvaria.tv.ui.screens.player

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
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
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.WEBHOOK_ENABLED_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URLS_KEY
import com.zenvaria.tv.data.repository.traktRepository
import com.zenvaria.tv.navigation.Screen
import com.zenvaria.tv.navigation.playerArguments
import com.zenvaria.tv.navigation.playerDestination
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.zenvaria.tv.TestStores
import java.time.Duration

/** The player on its route, with the addon and webhook stand-ins installed as a user would. */
@RunWith(RobolectricTestRunner::class)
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

    @Before
    fun setUp() = runBlocking {
        StandIns.start()
        org.robolectric.shadows.ShadowLog.stream = System.out
        StreamRepository(context, profiles, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, profiles, OkHttpClient())).addCustomAddon(StandIns.addon.url).getOrThrow()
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
        val key = traktRepository(context, profiles).localContinueWatchingKey()
        val cleanup = Thread { runBlocking { context.settingsDataStore.edit { it.remove(key); it.remove(WEBHOOK_URLS_KEY); it.remove(WEBHOOK_ENABLED_KEY) } } }
        cleanup.start()
        while (cleanup.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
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
            Thread.sleep(5)
            waited += 100
        }
        assertTrue("condition not reached in $maxMs ms: ${listOf("player_position", "player_status", "player_error").map { text(it) }}", done())
    }

    private fun nodes(tag: String): SemanticsNodeInteractionCollection = rule.onAllNodesWithTag(tag, useUnmergedTree = true)

    private fun text(tag: String): String = nodes(tag).fetchSemanticsNodes().firstOrNull()
        ?.config?.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    @Test
    fun filmPlaysFromTheAddonsSourcesAndStoppingSavesItsPosition() {
        StandIns.addon.mediaSeconds = 60
        open(Screen.Player.createRoute(MediaType.MOVIE, 603, "tt0133093", "Simulated"))
        playUntil(20_000) { text("player_position").let { it.isNotEmpty() && !it.startsWith("0:00 ") } }
        assertTrue(text("player_position").endsWith("1:00"))
        rule.onNodeWithTag("player_sources_button", useUnmergedTree = true).performClick()
        assertEquals(3, nodes("player_source_item").fetchSemanticsNodes().size)
        nodes("player_source_item")[1].performClick()
        rule.onNodeWithTag("player_subtitles_button", useUnmergedTree = true).performClick()
        playUntil(5_000) { nodes("player_subtitle_item").fetchSemanticsNodes().size == 3 }
        nodes("player_subtitle_item")[1].performClick()
        playUntil(10_000) { text("player_position").let { it.isNotEmpty() && !it.startsWith("0:00 ") } }

        rule.onNodeWithTag("player_back", useUnmergedTree = true).performClick()
        playUntil(5_000) { StandIns.webhook!!.events().contains("pause") }
        assertEquals("start", StandIns.webhook!!.events().first())
        // The save after the pause webhook writes the stopping position.
        val trakt = traktRepository(context, profiles)
        playUntil(5_000) { runBlocking { trakt.getLocalContinueWatching() }.any { it.id == 603 && it.resumePositionSeconds > 0 } }
        val saved = runBlocking { trakt.getLocalContinueWatching() }.single { it.id == 603 }
        assertTrue("${saved.resumePositionSeconds}", saved.resumePositionSeconds in 1..50)

        // Opened again without a start position, the film resumes where it stopped.
        open(Screen.Player.createRoute(MediaType.MOVIE, 603, "tt0133093", "Simulated"))
        playUntil(20_000) { text("player_position").isNotEmpty() }
        val (m, s) = text("player_position").substringBefore(" /").split(":").map { it.toInt() }
        assertTrue(text("player_position"), m * 60 + s >= saved.resumePositionSeconds)
    }

    @Test
    fun unknownTitleShowsNoSourcesAndAnEpisodeEndOffersTheNextEpisode() {
        open(Screen.Player.createRoute(MediaType.MOVIE, 1, "tt7777777", "Unknown"))
        playUntil(5_000) { text("player_error").startsWith("No streams found") }

        StandIns.addon.mediaSeconds = 3
        rule.runOnUiThread { nav.popBackStack() }
        open(Screen.Player.createRoute(MediaType.TV, 1399, "tt0944947", "Northern Crown", 1, 1))
        playUntil(20_000) { nodes("next_episode_card").fetchSemanticsNodes().isNotEmpty() }
        playUntil(5_000) { StandIns.webhook!!.events().contains("stop") }
        nodes("next_episode_play")[0].performClick()
        playUntil(20_000) { text("player_position").isNotEmpty() }
    }
}
