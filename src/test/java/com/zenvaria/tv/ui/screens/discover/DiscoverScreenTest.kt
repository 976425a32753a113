/*
 * Runs MainActivity on a TV-sized screen and drives the Discover screen through touch and D-pad
 * keys. The init block starts the StandIns services and resets the stores with the watchlist
 * placed on Discover. Each test waits for routeRequests to have a subscriber and then sets it to
 * "discover". waitUntil idles the main looper in 50 ms steps inside Compose's wait, and shown
 * matches a node by its text or its content description.
 */
package com.zenvaria.tv.ui.screens.discover

import android.view.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.WATCHLIST_PLACEMENT_KEY
import com.zenvaria.tv.standin.StandIns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.test.isFocused

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class DiscoverScreenTest {
    /**
     * Runs when the test instance is constructed, before the rule launches the activity, so the
     * activity starts with the reset stores.
     */
    init {
        StandIns.start()
        TestStores.reset(settings = { it[WATCHLIST_PLACEMENT_KEY] = "DISCOVER" })
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun shown(text: String) =
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun theWatchlistRowOpensTheWatchlistWhichRemovesATitle() {
        val watchlist = rule.activity.watchlistRepository
        runBlocking {
            watchlist.addToWatchlist(MediaType.MOVIE, 9101, MediaItem(9101, "The Lantern Keeper", MediaType.MOVIE))
            watchlist.addToWatchlist(MediaType.TV, 7201, MediaItem(7201, "Northwind Station", MediaType.TV))
        }
        // Waits until something collects routeRequests before asking for the Discover route.
        waitUntil { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "discover"
        waitUntil { shown("My Watchlist") && shown("Trending Movies") }

        rule.onNodeWithText("My Watchlist").performClick()
        waitUntil { rule.onAllNodes(hasTestTag("watchlist_grid")).fetchSemanticsNodes().isNotEmpty() }
        // A long press on the first node showing Northwind Station opens that card's menu.
        rule.onAllNodes(hasText("Northwind Station") or hasContentDescription("Northwind Station"))[0].performTouchInput { longClick() }
        // The card's menu takes focus: Play, Toggle watched, Remove.
        waitUntil { rule.onAllNodes(hasTestTag("context_menu") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Starting from Play, two Downs reach Remove and Enter runs it. Each key is sent as a down
        // event followed by an up event.
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER).forEach { code ->
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // Removing Northwind Station (7201) leaves only The Lantern Keeper (9101).
        waitUntil { watchlist.watchlistItems.value.size == 1 }
        assertEquals(listOf(9101), watchlist.watchlistItems.value.map { it.id })
    }

    @Test
    fun keysReachACardAndEnterOpensItsDetails() {
        waitUntil { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "discover"
        waitUntil { shown("Trending Series") && shown("Northwind Station") }
        // The first row takes focus 300 ms after the rows show. Up from the third row goes to the
        // second row's card, not to the top bar.
        TestStores.awaitFocus(rule, hasContentDescription("The Lantern Keeper"))
        // The flag makes sure the keys are sent only on the first run of the block. Later runs
        // just check whether the Discover rows are gone.
        var pressed = false
        TestStores.awaitRoute(rule, "details") {
            if (!pressed) {
                pressed = true
                TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER)
            }
            // Trending Series no longer showing is taken as the sign that Details has replaced
            // Discover.
            rule.onAllNodes(hasText("Trending Series")).fetchSemanticsNodes().isEmpty()
        }
    }
}
