/*
 * UI tests for the search screen under Robolectric on a TV-sized landscape configuration. Each
 * test waits until MainActivity.routeRequests has a collector, then sets it to "search" to open
 * the screen. The tests then replace the query text and poll the semantics tree for the expected
 * titles, people or empty state. Each test ends by opening a result, by click or by D-pad, and
 * checking that the details route replaced the screen.
 */
package com.zenvaria.tv.ui.screens.search

import android.view.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.standin.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SearchScreenTest {
    init {
        StandIns.start()
        TestStores.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each check first runs main-looper work due within the next 50 ms, so posted and delayed
     * tasks progress while the test waits; the overall limit is 30 s.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(30_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Substring text matching finds a title inside a longer label; the content description also
     * counts, for results shown only as images.
     */
    private fun shown(text: String) =
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun aQueryShowsTitlesAndPeopleAndANoMatchShowsTheEmptyState() {
        // Setting the route is only acted on once the activity collects the flow, so the test
        // waits for a subscriber first.
        waitUntil { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "search"
        waitUntil { rule.onAllNodes(hasTestTag("search_input")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithTag("search_input").performTextReplacement("lantern")
        waitUntil { shown("The Lantern Keeper II") }

        // A person query must show the person's "Known for" line together with one of their
        // titles.
        rule.onNodeWithTag("search_input").performTextReplacement("Mara")
        waitUntil { shown("Mara Quill · Known for") && shown("Midnight Ferry") }

        rule.onNodeWithTag("search_input").performTextReplacement("no such title")
        waitUntil { rule.onAllNodes(hasTestTag("search_empty")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("search_empty").assertExists()

        rule.onNodeWithTag("search_input").performTextReplacement("orbit")
        waitUntil { shown("Orbit of Ash") }
        // The flag makes the click happen on the first check only, while later checks just poll
        // until the query field is gone and the route is details.
        var clicked = false
        TestStores.awaitRoute(rule, "details") {
            if (!clicked) {
                clicked = true
                rule.onAllNodes(hasContentDescription("Orbit of Ash"))[0].performClick()
            }
            rule.onAllNodes(hasTestTag("search_input")).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun theDpadReachesAResultFromTheQueryFieldAndEnterOpensItsDetails() {
        waitUntil { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "search"
        // Waiting for focus on the query field makes sure DPAD_DOWN starts from it.
        waitUntil { rule.onAllNodes(hasTestTag("search_input") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("search_input").performTextReplacement("orbit")
        waitUntil { shown("Orbit of Ash") }
        // Down must move focus from the field into the result rows, and Enter then opens the
        // focused result.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_DOWN)
        TestStores.awaitFocus(rule, hasTestTag("search_rows"))
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_ENTER)
        TestStores.assertLeftFor(rule, "search_input", "details")
    }
}
