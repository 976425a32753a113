/*
 * A Robolectric test that launches MainActivity on a TV-sized screen and checks that a
 * notification queued on StandIns.syncServer shows with both its message and its title. The init
 * block runs before the rule launches the activity, so the notification is already waiting and the
 * settings store already holds the server's URL when the app starts.
 */
package com.zenvaria.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.zenvaria.tv.data.repository.SYNC_SERVER_URL_KEY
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
class NotificationToastTest {
    init {
        StandIns.start()
        StandIns.syncServer.notify("Download finished", "Orbit of Ash is ready to watch")
        TestStores.reset(settings = { it[SYNC_SERVER_URL_KEY] = StandIns.syncServer.url })
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun aNotificationFromTheSyncServerShowsAsAToast() {
        rule.waitUntil(15_000) {
            // Each poll runs 50 ms of Robolectric's main-looper clock, so the app's delayed work
            // can fetch the notification.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            rule.onAllNodesWithText("Orbit of Ash is ready to watch").fetchSemanticsNodes().isNotEmpty()
        }
        // single() fails unless exactly one node shows the title.
        rule.onAllNodesWithText("Download finished").fetchSemanticsNodes().single()
    }
}
