package com.zenvaria.tv.ui.screens.tv

import androidx.compose.ui.test.hasScrollToIndexAction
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
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val iptv get() = StandIns.iptv

    /** Saves the playlist through the app's own config code, then asks the app for its Live TV route. */
    private fun openLiveTv(m3u: String = iptv.playlistUrl, epg: String = iptv.epgUrl, favourite: String? = null) {
        val repository = rule.activity.iptvRepository
        runBlocking {
            // Settings outlive a test here: each starts without favourites, hidden groups or session.
            rule.activity.settingsDataStore.edit { it.clear() }
            favourite?.let { repository.toggleFavoriteChannel(it) }
            repository.saveConfig(m3u, epg)
        }
        rule.waitForIdle()
        rule.activity.routeRequests.value = "live_tv"
    }

    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    // Lets the main looper's delayed tasks (playlist retry back-off) run while waiting.
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); has(text, substring) }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listsChannelsByCategoryAndCountryWithNowNextAndGuide() {
        openLiveTv()
        waitFor("Daily News")
        listOf("All channels", "Favourites", "Countries", "UK | News", "Kids").forEach { assertTrue(it, has(it)) }
        // Programmes are 30-minute slots from two hours back: the fifth is running, the sixth follows.
        waitFor("Now: Daily News show 5")
        assertTrue(has("Next:", substring = true))
        assertTrue(has("Guide", substring = true))
        // The guide grid lays out every listed channel's programmes on one timeline.
        rule.onNodeWithText("Guide grid").performClick()
        waitFor("Kids Planet show 7")
        assertTrue(has("Music Box show 4"))
        rule.onNodeWithText("Channel list").performClick()
        rule.onNodeWithText("Kids").performClick()
        waitFor("Kids Planet")
        assertTrue(!has("Daily News"))
        rule.onNodeWithText("DE", substring = true).performClick()
        waitFor("Movie Max")
        assertTrue(has("Kids Planet") && !has("Music Box"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun touchDeviceChoosesCategoriesFromPills() {
        openLiveTv()
        waitFor("Daily News")
        assertTrue(!has("Countries"))
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Kids"))
        rule.onNodeWithText("Kids").performClick()
        rule.waitUntil(10_000) { has("Kids Planet") && !has("Daily News") }
    }

    @Test
    fun hiddenGroupLeavesTheCategoriesAndMovedGroupComesFirst() {
        openLiveTv()
        waitFor("Kids")
        rule.onNodeWithText("Manage groups").performClick()
        rule.onNodeWithText("Kids").performTouchInput { longClick() }
        rule.onNodeWithText("Hide or show group").performClick()
        rule.onNodeWithText("Music").performTouchInput { longClick() }
        rule.onNodeWithText("Move to top").performClick()
        rule.waitUntil(10_000) { top("Music") < top("UK | News") }
        rule.onNodeWithText("Done").performClick()
        rule.waitUntil(10_000) { !has("Kids") }
        assertTrue(top("Music") < top("UK | News"))
    }

    @Test
    fun favouriteSortsFirstAndSearchFindsByNumberAndName() {
        openLiveTv()
        waitFor("Music Box")
        assertTrue(top("Music Box") > top("Daily News"))
        rule.onAllNodesWithContentDescription("Add favourite")[4].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Remove favourite").fetchSemanticsNodes().size == 1 }
        rule.waitUntil(10_000) { top("Music Box") < top("Daily News") }

        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("3")
        rule.waitUntil(10_000) { has("Kids Planet") && !has("Daily News") }
        search.performTextClearance()
        search.performTextInput("sport")
        rule.waitUntil(10_000) { has("Sport Arena") && !has("Kids Planet") }
    }

    @Test
    fun startsOnFavouriteThenTapPreviewsSecondTapGoesFullScreenAndZaps() {
        openLiveTv(favourite = "list_1:sport1")
        waitFor("Kids Planet")
        val player = ViewModelProvider(rule.activity)[LiveTvPlayerViewModel::class.java]
        // The favourite wins over the first channel and the last session's channel.
        rule.waitUntil(10_000) { player.state.value.channelName == "Sport Arena" }
        assertTrue(player.state.value.streamUrl!!.endsWith("/stream/sport1.ts"))

        rule.onNodeWithText("Kids Planet").performClick()
        rule.waitUntil(10_000) { player.state.value.channelName == "Kids Planet" }
        assertTrue(!has("Exit full screen"))
        rule.onNodeWithText("Kids Planet").performClick()
        waitFor("Exit full screen")

        rule.onNodeWithText("Channel up").performClick()
        rule.waitUntil(10_000) { player.state.value.channelName == "Movie Max" }
        rule.onNodeWithText("Previous channel").performClick()
        rule.waitUntil(10_000) { player.state.value.channelName == "Kids Planet" }
        rule.onNodeWithText("Exit full screen").performClick()
        waitFor("Sport Arena")
        assertEquals(true, player.state.value.isActive)
    }

    @Test
    fun emptyPlaylistAndUnreachablePlaylistShowTheirStates() {
        openLiveTv(m3u = iptv.emptyPlaylistUrl, epg = "")
        waitFor("No channels")
        runBlocking { rule.activity.iptvRepository.saveConfig("http://127.0.0.1:1/missing.m3u", "") }
        waitFor("Could not load channels")
        assertTrue(has("Retry"))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}
