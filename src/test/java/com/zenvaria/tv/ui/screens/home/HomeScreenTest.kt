/*
 * Drives the whole app through MainActivity on a TV-shaped landscape screen. Each test waits until
 * the activity collects routeRequests, sets it to "home", then polls the semantics tree while
 * moving Robolectric's main clock so delayed work can run. StandIns are started in the
 * constructor, before the activity is launched. clearSettings empties the settings store after
 * every test. The tests check that the hero follows focus, that the long-press card menu writes to
 * the watchlist, and the card logos. They also check the top bar's sync text and clock format, the
 * phone layout, and a favourite IPTV channel playing in the mini player.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Rule
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.datastore.preferences.core.stringPreferencesKey
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class HomeScreenTest {
    /**
     * Runs when the test instance is built, before the rule field below is created and before that
     * rule launches the activity.
     */
    init {
        StandIns.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The settings store outlives a test in this JVM; each test leaves it empty. */
    @After
    fun clearSettings() {
        // Reading the store through the activity makes the edit reach the same settings store the
        // app wrote to during the test.
        val store = rule.activity.settingsDataStore
        // Clearing removes every key, including the clock format key written by the top bar test.
        TestStores.offMain { store.edit { it.clear() } }
    }

    /** Waits, moving Robolectric's clock too so the app's delays (hero details after 60 ms) run. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll moves the main looper 50 ms forward and runs what became due, then checks, so
        // the app's clock advances per poll rather than with wall time.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun waitFor(tag: String, text: String) = waitUntil {
        // Needs a node with both the tag and the text as a substring, so a part such as "2h 4m" is
        // found inside a longer facts line; with onAllNodes, zero matches just keep the wait going
        // instead of failing.
        rule.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun homeShowsStandInRowsAndTheHeroFollowsFocus() {
        // The route is set only after the activity has a collector on routeRequests.
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        // The row title comes first, then the hero title and facts; the facts appear only once the
        // delayed hero details load, which the clock steps in waitUntil let run.
        waitFor("home_row_title", "Trending Movies")
        waitFor("home_hero_title", "The Lantern Keeper")
        waitFor("home_hero_facts", "2h 4m")
        waitFor("home_hero_facts", "Budget $85,000,000")
        TestStores.awaitHomeRowsSettled(rule)
        // The key press is sent to home_screen only after the rows have settled and that node
        // holds focus.
        TestStores.awaitFocus(rule, hasTestTag("home_screen"))

        // Moving right from the first trending card (9101, The Lantern Keeper) to the second
        // (9102) makes the hero show Orbit of Ash.
        rule.onNodeWithTag("home_screen").performKeyInput { pressKey(Key.DirectionRight) }
        waitFor("home_hero_title", "Orbit of Ash")
    }

    @Test
    fun longPressOpensTheMenuAndAddToWatchlistStoresTheTitle() {
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        // Waits on the card's content description, its title, rather than on a visible text node.
        waitUntil { rule.onAllNodesWithContentDescription("The Lantern Keeper").fetchSemanticsNodes().isNotEmpty() }
        TestStores.awaitHomeRowsSettled(rule)
        // The first node with that description is long-pressed, since the title can be on more
        // than one card.
        rule.onAllNodesWithContentDescription("The Lantern Keeper")[0].performTouchInput { longClick() }
        // The menu must exist right after the long click; no wait is made for it.
        rule.onNodeWithTag("media_context_menu").assertExists()
        rule.onNodeWithText("Add to watchlist").performClick()
        // The add completes asynchronously, so the test waits on the repository's flow, then
        // expects exactly one item, 9101, The Lantern Keeper.
        waitUntil { rule.activity.watchlistRepository.watchlistItems.value.isNotEmpty() }
        assertEquals(listOf(9101), rule.activity.watchlistRepository.watchlistItems.value.map { it.id })
    }

    @Test
    fun cardsShowTheTitleLogosOfTheStandInsImages() {
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        // Card logos are described as the title followed by " logo"; two different titles are
        // awaited, so more than one card must have its logo.
        waitUntil { rule.onAllNodesWithContentDescription("The Lantern Keeper logo").fetchSemanticsNodes().isNotEmpty() }
        waitUntil { rule.onAllNodesWithContentDescription("Northwind Station logo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theTopBarShowsTheSyncStatusAndTheClockInTheSettingsFormat() {
        val activity = rule.activity
        // The 12-hour clock format is written to the settings store before home is requested.
        TestStores.offMain { activity.settingsDataStore.edit { it[stringPreferencesKey("profile_default_clock_format")] = "12h" } }
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        waitFor("topbar_sync", "Not synced")
        waitUntil {
            // Joins the clock node's text and requires one or two hour digits, a colon, two minute
            // digits, one non-word character and AM or PM: "9:05 PM" passes, "21:05" does not, and
            // the non-word character also admits a narrow no-break space.
            rule.onAllNodesWithTag("topbar_clock").fetchSemanticsNodes().firstOrNull()
                ?.let { it.config[SemanticsProperties.Text].joinToString() }?.matches(Regex("\\d{1,2}:\\d{2}\\W(AM|PM)")) == true
        }
    }

    /**
     * This method's qualifiers replace the class's TV ones with a 400 by 800 dp portrait screen
     * without the television qualifier.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    fun onATouchDeviceTheRowsHaveNoAppsRow() {
        rule.activity.routeRequests.value = "home"
        waitUntil { rule.onAllNodesWithText("Trending Series").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Apps").assertDoesNotExist()
        // Neither an "Apps" text nor any node tagged home_row_title may exist in this layout, so
        // the rows are found here by plain text instead.
        rule.onNodeWithTag("home_row_title").assertDoesNotExist()
    }

    /** As [waitUntil], longer and in bigger clock steps, for the playlist and guide loads. */
    private fun waitLong(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // 20 s and 200 ms clock steps, against waitUntil's 10 s and 50 ms.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        condition()
    }

    @Test
    fun aFavouriteChannelShowsOnHomeWithItsCurrentProgramme() {
        val iptv = StandIns.iptv
        val activity = rule.activity
        TestStores.offMain {
            // The store is cleared first because toggleFavoriteChannel flips the state; on an
            // empty store, the toggle makes list_1:sport1 a favourite.
            activity.settingsDataStore.edit { it.clear() }
            activity.iptvRepository.toggleFavoriteChannel("list_1:sport1")
            // The playlist and guide addresses come from StandIns.iptv; their loads are then
            // waited for with waitLong.
            activity.iptvRepository.saveConfig(iptv.playlistUrl, iptv.epgUrl)
        }
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        waitLong { rule.onAllNodes(hasTestTag("home_row_title") and hasText("Favorite TV")).fetchSemanticsNodes().isNotEmpty() }
        // Programmes are 30-minute slots from two hours back: the fifth is on now.
        waitLong { rule.onAllNodesWithText("Sport Arena show 5").fetchSemanticsNodes().isNotEmpty() }
        // Only the favourite is expected: Sport Arena is shown and no "Daily News" node exists.
        rule.onAllNodesWithText("Sport Arena")[0].assertExists()
        assertTrue(rule.onAllNodesWithText("Daily News").fetchSemanticsNodes().isEmpty())

        // A click plays the channel in the mini player with the programme on now.
        rule.onAllNodesWithText("Sport Arena")[0].performClick()
        // The provider is keyed on the activity, so it returns the LiveTvPlayerViewModel stored
        // for that activity.
        val player = ViewModelProvider(rule.activity)[LiveTvPlayerViewModel::class.java]
        waitLong { player.state.value.channelName == "Sport Arena" }
        assertEquals("Sport Arena show 5", player.state.value.programTitle)
        // The stream URL must be set and must end in the channel id's part after the colon,
        // sport1.
        assertTrue(player.state.value.streamUrl!!.endsWith("/stream/sport1.ts"))
    }
}
