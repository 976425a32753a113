/*
 * Drives the profile screen of MainActivity under Robolectric using key presses only. The init
 * block seeds the auth store with tokens and a user id, so the app opens on profile selection. The
 * test creates a profile, renames it and picks a colour, then selects it. The press helper sends
 * each key to a dialog when one is showing, or else to the root. fillNameAndSave types a name and
 * waits for the dialog to close. After the key flow, the test reads ProfileRepository directly to
 * check the stored profile and the active id, and clearStores resets the stores afterwards.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.ProfileColors
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.standin.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ProfileSelectionTest {
    /**
     * Runs at construction, before the rule below launches MainActivity, so the seeded session is
     * already in the store when the activity first reads it.
     */
    init {
        StandIns.start()
        // A stored session: the app starts on profile selection.
        TestStores.reset(auth = {
            it[AuthRepository.PrefsKeys.ACCESS_TOKEN] = "stale"
            it[AuthRepository.PrefsKeys.REFRESH_TOKEN] = "stale"
            it[AuthRepository.PrefsKeys.USER_ID] = "u1"
        })
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Searches the unmerged tree so that text inside a merged card or button still matches; fails
     * after 10 s.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** A key press on the window on top: the dialog while it shows. */
    private fun press(keys: List<Key>) = keys.forEach { key ->
        val dialogs = rule.onAllNodes(isDialog())
        (if (dialogs.fetchSemanticsNodes().isNotEmpty()) dialogs.onFirst() else rule.onRoot()).performKeyInput { pressKey(key) }
        // Idling after every key lets focus moves and dialog openings settle before the next key
        // decides whether a dialog is on top.
        rule.waitForIdle()
    }

    private fun fillNameAndSave(name: String) {
        // The node must both accept text input and show "Name", which singles out the name field
        // of the open dialog.
        val field = rule.onNode(hasSetTextAction() and hasText("Name"))
        // Clearing first makes an edit replace the old name rather than append to it.
        field.performTextClearance()
        field.performTextInput(name)
        rule.onNodeWithText("Save").performClick()
        // A showing dialog adds a second root, so a single root means Save closed the dialog.
        rule.waitUntil(5_000) { rule.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
    }

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun profilesAreCreatedEditedAndSelectedWithKeys() {
        waitForText("Who's watching?")
        // The D-pad starts on the first card: "Add profile" while there is none; the dialog opens on the name.
        TestStores.awaitFocus(rule, hasText("Add profile"))
        press(listOf(Key.Enter))
        fillNameAndSave("Anna")
        waitForText("Anna")
        TestStores.awaitFocus(rule, hasText("Add profile"))

        // Down and Enter from "Add profile" reach a state where focus sits on Done; Up, Left and
        // Enter then open the dialog of the existing profile, which the next save renames from
        // Anna to Anne.
        press(listOf(Key.DirectionDown, Key.Enter))
        TestStores.awaitFocus(rule, hasText("Done"))
        press(listOf(Key.DirectionUp, Key.DirectionLeft, Key.Enter))
        // DPAD_DOWN leaves the name for the colours; the D-pad runs to the first one, then three on.
        press(listOf(Key.DirectionDown) + List(7) { Key.DirectionLeft } + List(3) { Key.DirectionRight } + Key.Enter)
        fillNameAndSave("Anne")
        waitForText("Anne")
        val repository = ProfileRepository(TestStores.context)
        val stored = runBlocking { repository.getProfiles() }.single()
        // single() fails if the edit stored a second profile instead of renaming the first; the
        // colour must be the entry at zero-based index 3.
        assertEquals("Anne" to ProfileColors.getByIndex(3), stored.name to stored.color)

        rule.onNodeWithText("Done").performClick()
        // Clicking Done returns focus to the card tagged with the new name.
        TestStores.awaitFocus(rule, hasTestTag("profile_Anne"))
        press(listOf(Key.DirectionUp, Key.DirectionLeft, Key.Enter))
        TestStores.assertLeftFor(rule, "profile_Anne", "home")
        // The active id is written asynchronously, so the test waits up to 5 s for the repository
        // to report it before comparing it with the activity's in-memory profile manager.
        rule.waitUntil(5_000) { runBlocking { repository.getActiveProfileId() } == stored.id }
        assertEquals(stored.id, rule.activity.profileManager.getProfileIdSync())
    }
}
