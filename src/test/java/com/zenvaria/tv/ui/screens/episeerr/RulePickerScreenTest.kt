/*
 * Renders RulePickerScreen on its own against the StandIns Episeerr service and drives it with key
 * presses. The Episeerr URL is saved to the settings before the rule starts. A pending request for
 * id 4242 is then put on the service, and the test checks that the poll manager reports it.
 * Choosing a rule assigns it on the service and calls onAdded. Choosing another rule once nothing
 * is pending shows the failure text, and Back calls onClose.
 */
package com.zenvaria.tv.ui.screens.episeerr

import androidx.compose.ui.test.hasText
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.EPISEERR_URL_KEY
import com.zenvaria.tv.data.repository.EpiseerrPendingItem
import com.zenvaria.tv.data.repository.EpiseerrPollManager
import com.zenvaria.tv.data.repository.EpiseerrRepository
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RulePickerScreenTest {
    init {
        StandIns.start()
        TestStores.reset(settings = { it[EPISEERR_URL_KEY] = StandIns.episeerr.url })
    }

    @get:Rule
    val rule = createComposeRule()

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun assigningARuleReportsItsNameAndARefusedOneTheFailureText() {
        val episeerr = StandIns.episeerr
        episeerr.pending["4242"] = "Pending Show"
        val repository = EpiseerrRepository(TestStores.context, OkHttpClient())
        // Pending requests are what the cards mark as pending.
        val pendingIds = runBlocking { EpiseerrPollManager(repository).pendingIds.first { it.isNotEmpty() } }
        assertEquals(true, "4242" in pendingIds)
        // Set by the screen's callbacks and read by the waits and asserts below.
        var added = 0
        var closed = false
        val item = EpiseerrPendingItem("4242", null, "Pending Show", "4242", null, null)
        rule.setContent { RulePickerScreen(item, repository, "", episeerr.url, onClose = { closed = true }, onAdded = { added++ }) }
        // Waits until the rule list has loaded from the service.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("First season only").fetchSemanticsNodes().isNotEmpty() }
        // Focus starts on the first rule; Down moves it to the second.
        TestStores.awaitFocus(rule, hasText("Default"))
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        rule.waitUntil(10_000) { added == 1 }
        // A tick before the name marks the rule as now assigned.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("✓ First season only").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("season_one", episeerr.assigned["4242"])
        // Assigning clears the pending entry on the service, which is why the next assignment is
        // refused.
        assertFalse("4242" in episeerr.pending)
        // Episeerr refuses a title with no pending request.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionUp); pressKey(Key.Enter) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Assignment failed").fetchSemanticsNodes().isNotEmpty() }
        rule.onRoot().performKeyInput { pressKey(Key.Back) }
        assertTrue(closed)
        // The refused assignment leaves the earlier one in place.
        assertEquals("season_one", episeerr.assigned["4242"])
    }
}
