/*
 * Runs MainActivity with a custom addon installed from StandIns. Per test, it checks that Details
 * lists sources from the addon, a paired Plex server or an Xtream account, and that a pick starts
 * playback. Waits go through runUntil, which advances both the Robolectric looper and the Compose
 * clock in step with real time, because the StandIns servers answer in real time. Playback counts
 * as under way once the player's position text moves past 0:00. The addon is installed in init,
 * before the rule launches the activity, and settings are cleared off the main thread after each
 * test.
 */
package com.zenvaria.tv.ui.screens.details

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import androidx.datastore.preferences.core.edit
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Details' source search lists the addon's sources (and a paired home server's, and an Xtream account's VOD
 * copy) once the film's IMDb id is known; a pick opens the player.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailsSourcesTest {
    /**
     * Runs before the rule property is initialized, so the stores are reset and the addon is saved
     * before MainActivity starts.
     */
    init {
        StandIns.start()
        TestStores.reset()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val profiles = ProfileManager(context, ProfileRepository(context))
        // getOrThrow fails the setup at once if the addon cannot be added.
        runBlocking { StreamRepository(context, profiles, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, profiles, OkHttpClient())).addCustomAddon(StandIns.addon.url).getOrThrow() }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The clean-up edit runs off the main thread, which keeps running the app's own pending edits.
    @After
    fun tearDown() {
        TestStores.offMain { TestStores.context.settingsDataStore.edit { it.clear() } }
    }

    /**
     * Moves both clocks 100 ms a step, no faster than real time, until [done] holds, for [maxMs] of real time: the
     * stand-ins answer in real time, and the app's timeouts on the main clock (a home server's 5 s) must not run out first.
     */
    private fun runUntil(maxMs: Long, done: () -> Boolean) {
        // The deadline is measured in real time, not on the advanced clocks.
        val end = System.currentTimeMillis() + maxMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            // The sleep keeps the advanced clocks from outrunning real time.
            Thread.sleep(100)
        }
        // The condition is checked once more after the loop, so a timeout fails with this message
        // instead of passing silently.
        assertTrue("condition not reached in $maxMs ms", done())
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun openMidnightFerrysSources() {
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Midnight Ferry").fetchSemanticsNodes().isNotEmpty() }
        TestStores.awaitHomeRowsSettled(rule)
        rule.onAllNodesWithContentDescription("Midnight Ferry")[0].performClick()
        // Sources are opened only once the IMDb id shows, since the search needs it.
        runUntil(10_000) { shown("IMDb tt0133093") }

        rule.onNodeWithText("Sources").performClick()
    }

    private fun awaitPlaybackUnderWay() {
        runUntil(20_000) {
            // Reads the unmerged position text; empty text, or text starting with "0:00 ", still
            // counts as not started.
            rule.onAllNodesWithTag("player_position", useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()
                ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty().let { it.isNotEmpty() && !it.startsWith("0:00 ") }
        }
    }

    @Test
    fun filmSourcesComeFromTheAddonAndAPickPlays() {
        openMidnightFerrysSources()
        runUntil(10_000) { shown("Stand-in 720p") }
        // The 1080p and 2160p entries are listed alongside 720p.
        assertTrue(shown("Stand-in 1080p") && shown("Stand-in 2160p"))
        rule.onAllNodes(hasText("Stand-in 720p", substring = true))[0].performClick()
        awaitPlaybackUnderWay()
    }

    @Test
    fun aHomeServersResumeRowOpensItsTitleAndPlayingTheServersCopyReportsStartAndStop() {
        // Set before playing; the test then waits up to 20 s for the Plex copy's stopped report.
        StandIns.addon.mediaSeconds = 3
        TestStores.pairPlex(rule.activity)
        // Clears earlier reports so the checks see only this test's timeline.
        StandIns.plex.timeline.clear()
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        runUntil(15_000) { shown("Continue on ${StandIns.plex.serverName}") }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Northwind Station").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("The Lantern Keeper")[0].performClick()
        runUntil(10_000) { shown("IMDb tt9910101") }

        rule.onNodeWithText("Sources").performClick()
        runUntil(10_000) { shown(StandIns.plex.serverName) }
        rule.onAllNodes(hasText(StandIns.plex.serverName, substring = true))[0].performClick()
        // Entries take the form id:state; "101:stopped" must arrive, and the first entry must be
        // "101:playing".
        runUntil(20_000) { "101:stopped" in StandIns.plex.timeline }
        assertEquals("101:playing", StandIns.plex.timeline.first())
    }

    @Test
    fun anXtreamAccountsVodCopyIsListedAndPlays() {
        val context = TestStores.context
        // Saved off the main thread before Home opens, so Details can find the Xtream account.
        TestStores.offMain { IptvRepository(context, ProfileManager(context, ProfileRepository(context)), OkHttpClient()).saveConfig(StandIns.iptv.xtreamUrl, "") }
        openMidnightFerrysSources()
        runUntil(10_000) { shown("IPTV VOD") }
        rule.onAllNodes(hasText("IPTV VOD", substring = true))[0].performClick()
        awaitPlaybackUnderWay()
        // The Xtream server must actually have served this VOD file, not just listed it.
        assertTrue("/movie/demo/demo/301.wav" in StandIns.iptv.servedFiles)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun keysMoveToSourcesAndPlayTheFocusedPick() {
        TestStores.openHomeShowing(rule, "Midnight Ferry")
        // Midnight Ferry is the first card of the installed addon's row, which Home puts first; the hero follows the focused card.
        runUntil(10_000) { shown("Addon Popular Movies") }
        runUntil(10_000) { rule.onAllNodes(hasTestTag("home_hero_title") and hasText("Midnight Ferry", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Enter opens the focused card, Midnight Ferry.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_ENTER)
        runUntil(10_000) { shown("IMDb tt0133093") }
        TestStores.awaitFocus(rule, hasText("Play"))
        // Right moves focus from Play to Sources, and Enter opens the picker.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)
        runUntil(10_000) { shown("Stand-in 720p") }
        TestStores.awaitFocus(rule, hasTestTag("stream_picker"))
        // Down moves focus inside the picker, and Enter plays the focused source.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER)
        awaitPlaybackUnderWay()
    }
}
