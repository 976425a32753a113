/*
 * Launches MainActivity under Robolectric on a landscape TV-sized screen and drives its Live TV
 * screen with clicks, touch input and remote key events. One test overrides the screen to a
 * portrait phone. openLiveTv clears the settings store, optionally favourites one channel, saves
 * the playlist and guide URLs through the activity's iptvRepository, and then sets routeRequests
 * to live_tv. The waiting helpers advance Robolectric's main looper in steps while they poll the
 * semantics tree, so delayed work on it gets to run. StandIns.start runs once before the class's
 * tests, and the channel, group and programme names checked here come from the playlist and guide
 * at StandIns.iptv's URLs.
 */
package com.zenvaria.tv.ui.screens.tv

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.util.settingsDataStore
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LiveTvScreenTest {
    /**
     * Launches MainActivity for each test and exposes both the activity and its compose tree.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val iptv get() = StandIns.iptv

    /** Saves the playlist through the app's own config code, then asks the app for its Live TV route. */
    private fun openLiveTv(m3u: String = iptv.playlistUrl, epg: String = iptv.epgUrl, favourite: String? = null) {
        val repository = rule.activity.iptvRepository
        runBlocking {
            // Settings outlive a test here: each starts without favourites, hidden groups or session.
            rule.activity.settingsDataStore.edit { it.clear() }
            // The favourite is toggled after the clear, so it survives, and before the config and
            // route are set.
            favourite?.let { repository.toggleFavoriteChannel(it) }
            repository.saveConfig(m3u, epg)
        }
        // Lets the saved config settle before navigation is requested.
        rule.waitForIdle()
        // The route is set last, so Live TV opens with the playlist already saved.
        rule.activity.routeRequests.value = "live_tv"
    }

    /**
     * Returns a boolean instead of asserting, so it works inside wait conditions and for absence
     * checks.
     */
    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    // Lets the main looper's delayed tasks (playlist retry back-off) run while waiting.
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); has(text, substring) }

    /**
     * Like waitFor but for any condition, with 100 ms looper steps and a 10-second limit.
     */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }

    /**
     * Top edge in root coordinates, used to compare the on-screen order of two rows.
     * fetchSemanticsNode expects exactly one node with that text.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Presses [code] as the remote does; [long] holds it (a repeat with FLAG_LONG_PRESS before the release). */
    private fun key(code: Int, long: Boolean = false) {
        rule.runOnUiThread {
            // All events share one downTime. A plain press is down (repeat 0) then up at +600 ms;
            // a long press adds a second down with repeat 1 and FLAG_LONG_PRESS at +500 ms.
            val now = SystemClock.uptimeMillis()
            rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            if (long) rule.activity.dispatchKeyEvent(KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS))
            rule.activity.dispatchKeyEvent(KeyEvent(now, now + 600, KeyEvent.ACTION_UP, code, 0))
        }
        // Advances the looper 100 ms and lets compose settle, so focus has moved before the next
        // check.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }

    /**
     * Waits until a node showing this exact text holds focus.
     */
    private fun focused(text: String) =
        until { rule.onAllNodes(hasText(text) and isFocused()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsChannelsByCategoryAndCountryWithNowNextAndGuide() {
        openLiveTv()
        waitFor("Daily News")
        // The category column lists these entries alongside the channels.
        listOf("All channels", "Favourites", "Countries", "UK | News", "Kids").forEach { assertTrue(it, has(it)) }
        // Programmes are 30-minute slots from two hours back: the fifth is running, the sixth follows.
        waitFor("Now: Daily News show 5")
        // The now line must also show what comes next and a guide entry.
        assertTrue(has("Next:", substring = true))
        assertTrue(has("Guide", substring = true))
        // The guide grid lays out every listed channel's programmes on one timeline.
        rule.onNodeWithText("Guide grid").performClick()
        waitFor("Kids Planet show 7")
        assertTrue(has("Music Box show 4"))
        rule.onNodeWithText("Channel list").performClick()
        // Picking the Kids category removes Daily News from the list.
        rule.onNodeWithText("Kids").performClick()
        waitFor("Kids Planet")
        assertTrue(!has("Daily News"))
        // The country entry containing DE filters to its channels: Movie Max and Kids Planet stay,
        // Music Box goes.
        rule.onNodeWithText("DE", substring = true).performClick()
        waitFor("Movie Max")
        assertTrue(has("Kids Planet") && !has("Music Box"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun touchDeviceChoosesCategoriesFromPills() {
        openLiveTv()
        waitFor("Daily News")
        // On a portrait phone there is no category column, so Countries is absent.
        assertTrue(!has("Countries"))
        // The categories are pills in the first node with a scroll-to-index action; it is scrolled
        // until Kids is composed so it can be clicked.
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Kids"))
        rule.onNodeWithText("Kids").performClick()
        rule.waitUntil(10_000) { has("Kids Planet") && !has("Daily News") }
    }

    @Test
    fun hiddenGroupLeavesTheCategoriesAndMovedGroupComesFirst() {
        openLiveTv()
        waitFor("Kids")
        rule.onNodeWithText("Manage groups").performClick()
        // A long press on a group opens its menu. Kids gets hidden and Music is moved to the top.
        rule.onNodeWithText("Kids").performTouchInput { longClick() }
        rule.onNodeWithText("Hide or show group").performClick()
        rule.onNodeWithText("Music").performTouchInput { longClick() }
        rule.onNodeWithText("Move to top").performClick()
        // The new order shows up in the manage view already, before Done.
        rule.waitUntil(10_000) { top("Music") < top("UK | News") }
        rule.onNodeWithText("Done").performClick()
        // After Done the hidden group leaves the categories and Music stays above UK | News.
        rule.waitUntil(10_000) { !has("Kids") }
        assertTrue(top("Music") < top("UK | News"))
    }

    @Test
    fun favouriteSortsFirstAndSearchFindsByNumberAndName() {
        openLiveTv()
        waitFor("Music Box")
        // Before any favourite, Music Box sits below Daily News.
        assertTrue(top("Music Box") > top("Daily News"))
        // Index 4 picks the fifth Add favourite button. Music Box moving up afterwards shows that
        // button belongs to Music Box.
        rule.onAllNodesWithContentDescription("Add favourite")[4].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Remove favourite").fetchSemanticsNodes().size == 1 }
        rule.waitUntil(10_000) { top("Music Box") < top("Daily News") }

        val search = rule.onNode(hasSetTextAction())
        // 3 matches by channel number, leaving Kids Planet.
        search.performTextInput("3")
        rule.waitUntil(10_000) { has("Kids Planet") && !has("Daily News") }
        search.performTextClearance()
        // Lower-case sport still matches Sport Arena, so the name search ignores case.
        search.performTextInput("sport")
        rule.waitUntil(10_000) { has("Sport Arena") && !has("Kids Planet") }
    }

    @Test
    fun startsOnFavouriteThenTapPreviewsSecondTapGoesFullScreenAndZaps() {
        // Starts with list_1:sport1 as a favourite; the player must pick Sport Arena and a stream
        // URL ending in sport1.ts.
        openLiveTv(favourite = "list_1:sport1")
        waitFor("Kids Planet")
        val player = ViewModelProvider(rule.activity)[LiveTvPlayerViewModel::class.java]
        // The favourite wins over the first channel and the last session's channel.
        until { player.state.value.channelName == "Sport Arena" }
        assertTrue(player.state.value.streamUrl!!.endsWith("/stream/sport1.ts"))

        // A first tap previews the channel in place, with no full-screen control shown; a second
        // tap on the same channel goes full screen.
        rule.onNodeWithText("Kids Planet").performClick()
        until { player.state.value.channelName == "Kids Planet" }
        assertTrue(!has("Exit full screen"))
        rule.onNodeWithText("Kids Planet").performClick()
        waitFor("Exit full screen")

        // Channel up from Kids Planet reaches Movie Max, and Previous channel returns to the
        // channel played before it.
        rule.onNodeWithText("Channel up").performClick()
        until { player.state.value.channelName == "Movie Max" }
        rule.onNodeWithText("Previous channel").performClick()
        until { player.state.value.channelName == "Kids Planet" }
        // After leaving full screen the list is back and the player is still active.
        rule.onNodeWithText("Exit full screen").performClick()
        waitFor("Sport Arena")
        assertEquals(true, player.state.value.isActive)
    }

    @Test
    fun dpadPlaysAChannelPicksACategoryAndBackStepsOut() {
        openLiveTv()
        waitFor("Music Box")
        val player = ViewModelProvider(rule.activity)[LiveTvPlayerViewModel::class.java]
        // Focus starts on the first channel, and two downs reach Kids Planet.
        focused("Daily News")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        focused("Kids Planet")
        key(KeyEvent.KEYCODE_ENTER)
        until { player.state.value.channelName == "Kids Planet" }

        // Left moves focus from the channels to the category column, onto All channels.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        focused("All channels")
        // One down reaches UK | News, and two more reach Kids.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        focused("UK | News")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        focused("Kids")
        key(KeyEvent.KEYCODE_ENTER)
        rule.waitUntil(10_000) { !has("Daily News") && has("Kids Planet") }
        // Right goes back to the channels (the category column closes), Back returns to the categories.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        focused("Kids Planet")
        assertTrue(!has("Countries"))
        key(KeyEvent.KEYCODE_BACK)
        focused("Kids")
        key(KeyEvent.KEYCODE_BACK)
        // A second Back leaves Live TV, so Manage groups disappears.
        rule.waitUntil(10_000) { !has("Manage groups") }
    }

    @Test
    fun guideGridMovesByProgrammeAndChannelPlaysAProgrammeAndFavouritesAChannel() {
        openLiveTv()
        waitFor("Music Box")
        val player = ViewModelProvider(rule.activity)[LiveTvPlayerViewModel::class.java]
        focused("Daily News")
        // Up from the first channel reaches the header's grid switch.
        key(KeyEvent.KEYCODE_DPAD_UP)
        focused("Guide grid")
        // Enter switches to the guide grid, and down returns focus to the first channel row.
        key(KeyEvent.KEYCODE_ENTER)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        focused("Daily News")
        // Page down jumps five channels (clamped to the last), page up comes back.
        key(KeyEvent.KEYCODE_PAGE_DOWN)
        // Page down from Daily News lands on Music Box, the last channel, because the jump is
        // clamped.
        focused("Music Box")
        key(KeyEvent.KEYCODE_PAGE_UP)
        focused("Daily News")
        // Right enters the guide on the running programme; then programme by programme and row by row.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        focused("Daily News show 5")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        focused("Daily News show 6")
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        focused("Daily News show 5")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down keeps the programme slot: show 5 on the next row.
        focused("Sport Arena show 5")
        // Enter on a programme leaves the guide on its channel and plays that channel live.
        key(KeyEvent.KEYCODE_ENTER)
        until { player.state.value.channelName == "Sport Arena" }
        focused("Sport Arena")
        // A held Enter opens the channel's menu: the second entry adds it to the favourites.
        key(KeyEvent.KEYCODE_ENTER, long = true)
        waitFor("Add to favourites")
        // Down moves from the menu's first entry to its second, which Enter then picks.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_ENTER)
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Remove favourite").fetchSemanticsNodes().size == 1 }
        focused("Sport Arena")
        // Back steps out: guide, channels, categories.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        focused("Sport Arena show 5")
        // Back leaves the guide onto the channel, and the next Back goes to the categories.
        key(KeyEvent.KEYCODE_BACK)
        focused("Sport Arena")
        key(KeyEvent.KEYCODE_BACK)
        focused("All channels")
    }

    @Test
    fun emptyPlaylistAndUnreachablePlaylistShowTheirStates() {
        // An empty playlist without a guide shows No channels.
        openLiveTv(m3u = iptv.emptyPlaylistUrl, epg = "")
        waitFor("No channels")
        // Saving an address nothing listens on while the screen is open gives the load-error state
        // with a Retry button.
        runBlocking { rule.activity.iptvRepository.saveConfig("http://127.0.0.1:1/missing.m3u", "") }
        waitFor("Could not load channels")
        assertTrue(has("Retry"))
    }

    companion object {
        /**
         * Runs StandIns.start once before any test in the class, before the activity rule first
         * launches.
         */
        @BeforeClass
        @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}
