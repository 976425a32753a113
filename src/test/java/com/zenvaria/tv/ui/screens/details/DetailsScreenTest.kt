/*
 * Boots MainActivity and walks from Home to Details and back. Toggling the watchlist on Midnight
 * Ferry makes My Watchlist appear on Home, and the cast opens a person whose known-for title opens
 * its own details. Settings written by the app are cleared off the main thread after the test.
 */
package com.zenvaria.tv.ui.screens.details

import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailsScreenTest {
    init {
        StandIns.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun clearSettings() = TestStores.offMain { TestStores.context.settingsDataStore.edit { it.clear() } }

    /**
     * Matches substrings, idling the main looper 50 ms per check, for up to 10 s.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun homeCardOpensDetailsWhoseWatchlistToggleShowsOnHomeAndCastOpensThePerson() {
        // Home is requested only once the activity collects routeRequests.
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Midnight Ferry").fetchSemanticsNodes().isNotEmpty() }
        // The card is clicked only after TestStores reports Home's rows settled.
        TestStores.awaitHomeRowsSettled(rule)
        rule.onAllNodesWithContentDescription("Midnight Ferry")[0].performClick()
        waitForText("Add to Watchlist")

        rule.onNodeWithText("Add to Watchlist").performClick()
        waitForText("Remove from Watchlist")
        // Back returns to Home, where the watchlist row now shows.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitForText("My Watchlist")

        rule.onAllNodesWithContentDescription("Midnight Ferry")[0].performClick()
        waitForText("Mara Quill")
        // Clicking the MQ text opens the person modal, whose Known for section the next wait
        // checks.
        rule.onNodeWithText("MQ").performClick()
        waitForText("Known for")
        // A known-for title opens its own details.
        rule.onNode(hasText("The Lantern Keeper") and hasAnyAncestor(hasTestTag("person_modal"))).performClick()
        // The IMDb line shows that The Lantern Keeper's details opened.
        waitForText("IMDb tt9910101")
    }
}
