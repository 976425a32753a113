/*
 * Starts MainActivity after writing a saved Home rows file for the default profile. It checks that
 * Home shows those saved rows first and then replaces them with freshly loaded ones. A title is
 * then added to the top of an MDBList list and the activity is recreated. The test walks the focus
 * down to that list's row to find the new title in it. clear removes the added entry again.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.gson.Gson
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.standin.MdblistStandIn
import com.zenvaria.tv.standin.StandIns
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class HomeSavedRowsTest {
    init {
        StandIns.start()
        // The rows an earlier run of the app saved for the default profile.
        val saved = HomeRowsCache(listOf(Category("trending_movies", "Saved Movies", listOf(MediaItem(9101, "The Lantern Keeper", MediaType.MOVIE)))))
        // init runs before the rule launches the activity, so the file exists when Home first
        // reads it. The saved row reuses the id trending_movies under the title Saved Movies, so
        // the saved and loaded rows can be told apart.
        File(TestStores.context.filesDir, "home_rows_default.json").writeText(Gson().toJson(saved))
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun clear() {
        StandIns.mdblist.lists.getValue("curated/series-worth-a-look").removeAll { it.id == 7203 }
    }

    /**
     * Idles the main looper 50 ms on each poll so that delayed main-thread work runs during the
     * wait.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun openHome() {
        // Waits for a collector of routeRequests before asking for Home.
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
    }

    private fun shows(tag: String, text: String) =
        rule.onAllNodes(hasTestTag(tag) and hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theSavedRowsShowAtOnceAndAreRefreshedAtStartAndAfterARestart() {
        openHome()
        waitUntil { shows("home_row_title", "Saved Movies") }
        // Saved Movies disappearing while Trending Movies shows means the loaded row has replaced
        // the saved row with the same id.
        waitUntil { shows("home_row_title", "Trending Movies") && !shows("home_row_title", "Saved Movies") }

        // The list gains a title at its top; the restarted app shows its rows and loads them again.
        StandIns.mdblist.lists.getValue("curated/series-worth-a-look") += MdblistStandIn.Entry(7203, 0, "Cinder Roads", "show", 2026, "tt9000203")
        // Cinder Roads was added at rank 0, ahead of the list's other entries. Recreating the
        // activity makes it show its rows and load them again.
        rule.activityRule.scenario.recreate()
        openHome()
        waitUntil { shows("home_row_title", "Trending Movies") }
        // Waits for the rows to settle and for Home to take focus, so the Down presses count from
        // the first row.
        TestStores.awaitHomeRowsSettled(rule)
        TestStores.awaitFocus(rule, hasTestTag("home_screen"))
        // Down to the list's row, the fifth.
        repeat(4) { rule.onNodeWithTag("home_screen").performKeyInput { pressKey(Key.DirectionDown) } }
        waitUntil {
            // The title must be found inside the row tagged for that list, not anywhere else on
            // the screen.
            rule.onAllNodes(hasContentDescription("Cinder Roads") and hasAnyAncestor(hasTestTag("home_row_mdblist_series_worth_a_look")))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
