/*
 * Boots MainActivity against the StandIns servers and saves a Frigate URL through the settings
 * view model's edit helper. It then follows that URL from Home's cameras row to the Cameras tab
 * and a playing camera. Focus and keys are driven through TestStores helpers, and the player is
 * found by walking the activity's view tree. The settings store is cleared off the main thread
 * after the test.
 */
package com.zenvaria.tv.ui.screens.cameras

import androidx.compose.ui.test.hasAnyAncestor
import android.view.KeyEvent
import kotlinx.coroutines.cancel
import androidx.lifecycle.viewModelScope
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.ui.screens.settings.SettingsViewModel
import com.zenvaria.tv.ui.screens.settings.saveFrigateUrlEdit
import com.zenvaria.tv.util.settingsDataStore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CamerasScreenTest {
    /**
     * StandIns start before the activity exists, since this init block runs before the rule
     * property is initialized.
     */
    init {
        StandIns.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun clearSettings() = TestStores.offMain { TestStores.context.settingsDataStore.edit { it.clear() } }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(30_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    @Test
    fun withTheFrigateUrlSetHomeAndTheCamerasTabListItsCamerasAndOnePlays() {
        val context = rule.activity.applicationContext
        val profiles = ProfileRepository(context)
        val settings = com.zenvaria.tv.ui.screens.settings.settingsViewModel()
        // The saved value ends in a slash and a space, yet the stream URL asserted at the end has
        // a single slash after the host.
        TestStores.offMain { context.settingsDataStore.edit { settings.saveFrigateUrlEdit(it, StandIns.frigate.url + "/ ") } }
        // Its sections' collectors would keep editing the store in later tests.
        settings.viewModelScope.cancel()
        // The route is set only once the activity is collecting routeRequests.
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        // Home's cameras row, and the Cameras tab in the top bar now that Frigate is configured.
        waitUntil { has("Front Door") }
        rule.onNodeWithTag("topbar_cameras").performClick()
        waitUntil { rule.onAllNodes(hasTestTag("cameras_screen")).fetchSemanticsNodes().isNotEmpty() && has("Garden") }
        assertFalse("a disabled camera is not listed", has("Garage"))
        // Focus starts on the first camera; Right moves it to the second.
        TestStores.awaitFocus(rule, hasAnyAncestor(hasTestTag("cameras_screen")))
        // Enter then opens the focused camera, Garden.
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)
        waitUntil { has("Garden") && rule.onAllNodes(hasTestTag("camera_player")).fetchSemanticsNodes().isNotEmpty() }
        // The camera player plays the camera's stream from the stand-in.
        val playerView = generateSequence(listOf<View>(rule.activity.window.decorView)) { views ->
            views.flatMap { view -> (view as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<PlayerView>().single()
        // The player's media item points at the go2rtc MP4 stream for the garden source on
        // StandIns.frigate.
        assertEquals(
            "${StandIns.frigate.url}/api/go2rtc/api/stream.mp4?src=garden",
            playerView.player?.currentMediaItem?.localConfiguration?.uri.toString(),
        )
        assertTrue(playerView.player!!.playWhenReady)
    }
}
