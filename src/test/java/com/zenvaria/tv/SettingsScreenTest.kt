/*
 * Robolectric UI tests drive MainActivity's Settings screen on a TV-sized screen, by clicks and by
 * D-pad key events, and check what each action writes to the settings DataStore or the catalog
 * repository. Every test begins with openSettings. It clears the settings store, requests the
 * settings route through routeRequests and waits for focus on the first section. Key walks use
 * TestStores.pressKeys and awaitFocus, which move Robolectric's looper as well as the compose
 * clock. A count of Down presses stands for a section's place in the list. The stores last for the
 * whole process, so clearSettings empties the settings store after each test.
 */
package com.zenvaria.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.USER_TMDB_API_KEY
import com.zenvaria.tv.data.repository.customUserAgentKey
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isFocused
import com.zenvaria.tv.standin.StandIns
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.zenvaria.tv.data.repository.qualityFiltersKey
import com.zenvaria.tv.util.settingsDataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SettingsScreenTest {
    /**
     * Runs before the rule property is initialised, so the StandIns are started and both stores
     * are cleared before MainActivity launches.
     */
    init {
        StandIns.start()
        TestStores.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** What a test saves in the settings store goes with it. */
    @After
    fun clearSettings() = TestStores.offMain { TestStores.context.settingsDataStore.edit { it.clear() } }

    /** Opens Settings on an empty settings store; the focus starts on the first section. */
    private fun openSettings() {
        // The settings store is one per process: start from an empty one.
        TestStores.offMain { TestStores.context.settingsDataStore.edit { it.clear() } }
        // Waits until something collects routeRequests, so the route assigned next is picked up by
        // a live collector.
        rule.waitUntil(15_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "settings"
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("TMDB API Key")).fetchSemanticsNodes().isNotEmpty() }
        // Key walks count their presses from this section, so they need focus to be here first.
        TestStores.awaitFocus(rule, hasText("Keys & Services"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun settingsRouteOpensTheScreenAndTheInputDialogSavesTheTmdbKey() {
        openSettings()
        rule.onNodeWithText("TMDB API Key").performClick()
        rule.onNodeWithTag("settings_input_dialog").assertExists()
        // The input dialog's text field is the only node with a set-text action at this point.
        val field = rule.onNode(hasSetTextAction())
        // The spaces around the key are typed on purpose; the store must end up holding "my-key"
        // without them.
        field.performTextInput(" my-key ")
        // Field 0, paste 1, cancel 2, confirm 3.
        field.performKeyInput {
            pressKey(Key.DirectionDown)
            pressKey(Key.DirectionDown)
            pressKey(Key.DirectionRight)
            pressKey(Key.Enter)
        }
        // The dialog has closed once no text field is left.
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(15_000) {
            // Reads the store's current snapshot on each poll until the confirm has been written.
            runBlocking { rule.activity.settingsDataStore.data.first()[USER_TMDB_API_KEY] } == "my-key"
        }
    }

    @Test
    fun cloudPairingFromSettingsShowsTheCodeAndSignsInOnceApproved() {
        openSettings()
        rule.onNodeWithText("Account & Sync").performClick()
        rule.onNodeWithText("Pair This Device").performClick()
        // lastPairingCode() can be null before the app asks for a code; the == true comparison
        // treats that case as not yet shown.
        rule.waitUntil(15_000) { StandIns.supabase.lastPairingCode()?.let { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } == true }
        // The !! cannot fail here, because the wait above only ends when a code exists.
        StandIns.supabase.approvePairing(StandIns.supabase.lastPairingCode()!!, StandIns.EMAIL)
        // The code is polled every 2 s of the app's clock.
        rule.waitUntil(15_000) {
            // Each poll moves the app's clock by 200 ms, so a 2 s poll needs about ten rounds
            // before the approved account's email can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.onAllNodes(hasText(StandIns.EMAIL)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Sign Out").performClick()
        // After signing out, the pairing entry shows again.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Pair This Device")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun qualityFilterEditorRefusesABadRegexAndListsASavedFilter() {
        openSettings()
        rule.onAllNodesWithText("Quality Filters")[0].performClick() // the category
        rule.onAllNodesWithText("Quality Filters")[1].performClick() // its row
        rule.onNodeWithText("Add Filter").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Shield")
        // "(4K" has an unclosed group, so it does not compile as a regex.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("(4K")
        rule.onNodeWithText("Save").performClick()
        // The bad pattern is refused: the editor stays open and nothing is stored.
        rule.onNodeWithText("Add Quality Filter").assertExists()
        // A null value means the filters key was never written.
        assertEquals(null, runBlocking { rule.activity.settingsDataStore.data.first()[qualityFiltersKey] })
        // The new text goes after "(4K", so the pattern becomes "(4K|2160p)" and compiles.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("|2160p)")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("(4K|2160p)")).fetchSemanticsNodes().isNotEmpty() }
        // The saved filter is listed by its name as well as by its pattern.
        rule.onNodeWithText("Shield").assertExists()
    }

    @Test
    fun userAgentDialogSavesWhatIsTypedWithTheDpad() {
        openSettings()
        rule.onNodeWithText("Playback").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("User Agent")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("User Agent").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("user_agent_dialog")).fetchSemanticsNodes().isNotEmpty() }
        // The keyboard types into the dialog's text field.
        fun editText(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) }
        }
        // The text is set on the Android EditText itself, not through Compose semantics; the wait
        // below expects it stored without its spaces.
        editText(rule.activity.window.decorView)!!.setText(" Agent/2.0 ")
        // The card takes focus after a short delay; then down to Cancel, right to Save, Enter.
        rule.waitUntil(15_000) { rule.onAllNodes(isFocused() and hasAnyAncestor(hasTestTag("user_agent_dialog"))).fetchSemanticsNodes().isNotEmpty() }
        // Each key is sent as a down then an up event to the activity; waitForIdle lets focus move
        // before the next key.
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER).forEach { code ->
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            rule.waitForIdle()
        }
        rule.waitUntil(15_000) { runBlocking { rule.activity.settingsDataStore.data.first()[customUserAgentKey] } == "Agent/2.0" }
        // The dialog closing is checked after the save, because the save alone does not show that
        // it was dismissed.
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("user_agent_dialog")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun keysMoveThroughTheSectionsToggleASwitchAndSaveAKeyInTheInputDialog() {
        openSettings()

        // Playback is the ninth section; Right enters its rows, the first of which is a switch.
        TestStores.pressKeys(rule, *IntArray(8) { KeyEvent.KEYCODE_DPAD_DOWN })
        // Waits for the Playback rows to be composed before checking where focus is.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Autoplay Next Episode")).fetchSemanticsNodes().isNotEmpty() }
        TestStores.awaitFocus(rule, hasText("Playback"))
        val autoplay = hasText("Autoplay Next Episode")
        // Records whether the switch starts On, so the test passes whatever its default is.
        val before = rule.onAllNodes(autoplay and hasText("On")).fetchSemanticsNodes().isNotEmpty()
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_RIGHT)
        TestStores.awaitFocus(rule, autoplay)
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_ENTER)
        // The same row must now show the opposite state.
        rule.waitUntil(15_000) { rule.onAllNodes(autoplay and hasText(if (before) "Off" else "On")).fetchSemanticsNodes().isNotEmpty() }

        // Back to the sections, up to Keys & Services, and its second row: the TMDB key's dialog.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_LEFT, *IntArray(8) { KeyEvent.KEYCODE_DPAD_UP })
        // Eight Up presses undo the eight Down presses made earlier.
        TestStores.awaitFocus(rule, hasText("Keys & Services"))
        // Right enters the section's rows and Down moves to the second row.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN)
        TestStores.awaitFocus(rule, hasText("TMDB API Key"))
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_ENTER)
        // The walk waits for focus to be in the dialog's field before typing.
        TestStores.awaitFocus(rule, hasSetTextAction() and hasAnyAncestor(hasTestTag("settings_input_dialog")))
        // Text is typed into the focused field, which the wait above placed inside the dialog.
        rule.onNode(hasSetTextAction() and isFocused()).performTextInput("remote-key")
        // Field 0, paste 1, cancel 2, confirm 3.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)
        // No spaces are typed here, so the stored value must equal the input exactly.
        rule.waitUntil(15_000) {
            runBlocking { rule.activity.settingsDataStore.data.first()[USER_TMDB_API_KEY] } == "remote-key"
        }
    }

    @Test
    fun keysPickTheDefaultSubtitleLanguageInThePicker() {
        openSettings()
        // Subtitles is the eleventh section; its first row opens the picker, which starts on "Off".
        TestStores.pressKeys(rule, *IntArray(10) { KeyEvent.KEYCODE_DPAD_DOWN })
        // Ten Down presses from the first section land on the eleventh.
        TestStores.awaitFocus(rule, hasText("Subtitles"))
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_RIGHT)
        TestStores.awaitFocus(rule, hasText("Default Subtitle"))
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_ENTER)
        // Focus may sit on the picker or on any node inside it.
        TestStores.awaitFocus(rule, TestStores.within("subtitle_picker"))
        // One Down from "Off" selects the next entry; Enter picks it and closes the picker.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER)
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Default Subtitle") and hasText("en")).fetchSemanticsNodes().isNotEmpty() }
        // Picking an entry must also close the picker.
        rule.onNodeWithTag("subtitle_picker").assertDoesNotExist()
    }

    @Test
    fun keysOpenACollectionRailsServicesAndHideOne() {
        // This repository works on the same application context and stores as the app, so what it
        // saves is what the screen reads.
        val catalogs = CatalogRepository(TestStores.context, ProfileManager(TestStores.context, ProfileRepository(TestStores.context)))
        // Makes a COLLECTION catalog in the "services" group, passing id for both of its first two
        // arguments.
        fun tile(id: String) = CatalogConfig(id, id, CatalogSourceType.ADDON, kind = CatalogKind.COLLECTION, collectionGroup = "services")
        openSettings()
        // The catalogs are saved only after Settings is open, off the main thread, while the main
        // looper keeps running.
        TestStores.offMain {
            // One rail and two tiles all share the "services" group, so both tiles belong to the
            // rail.
            catalogs.saveCatalogs(listOf(CatalogConfig("rail", "Streaming", CatalogSourceType.ADDON, kind = CatalogKind.COLLECTION_RAIL, collectionGroup = "services"), tile("Aurora"), tile("Harbor")))
        }
        // Catalogs is the seventh section: the rail's switch, then its services row.
        TestStores.pressKeys(rule, *IntArray(6) { KeyEvent.KEYCODE_DPAD_DOWN })
        // The rail's services row appears once the saved catalogs reach the screen.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Streaming services")).fetchSemanticsNodes().isNotEmpty() }
        TestStores.awaitFocus(rule, hasText("Catalogs"))
        // The services are listed only inside the modal, not on the section's rows.
        rule.onNodeWithText("Aurora").assertDoesNotExist()
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN)
        TestStores.awaitFocus(rule, hasText("Streaming services"))
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_ENTER)
        TestStores.awaitFocus(rule, TestStores.within("manage_services_modal"))
        // Down moves from the first service to the second, and Enter toggles that one: Harbor.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER)
        rule.waitUntil(15_000) { runBlocking { catalogs.getCatalogs() }.single { it.id == "Harbor" }.isHidden }
        // The other tile must be left visible.
        assertEquals(false, runBlocking { catalogs.getCatalogs() }.single { it.id == "Aurora" }.isHidden)
        // The modal shows the toggled service's new state.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Harbor: Off").fetchSemanticsNodes().isNotEmpty() }
    }
}
