package com.zenvaria.tv.updater

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.Constants
import com.zenvaria.tv.util.settingsDataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A downloaded update goes to the package installer, after asking to allow unknown sources where needed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class UpdateInstallTest {
    init {
        StandIns.start()
        Constants.UPDATE_FEED_URL = StandIns.updateFeed.feedUrl
        shadowOf(TestStores.context.packageManager).setCanRequestPackageInstalls(false)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun clear() {
        Constants.UPDATE_FEED_URL = ""
        shadowOf(TestStores.context.packageManager).setCanRequestPackageInstalls(false)
        TestStores.offMain { TestStores.context.settingsDataStore.edit { it.clear() } }
    }

    /** Opens Home, which offers the stand-in's newer version, and downloads it from the dialog. */
    private fun downloadTheUpdate() {
        rule.waitUntil(15_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("app_update_dialog")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Download").performClick()
    }

    @Test
    fun withoutInstallPermissionTheModalOpensTheUnknownSourcesSetting() {
        downloadTheUpdate()
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("unknown_sources_modal")).fetchSemanticsNodes().isNotEmpty() }
        // "Open Settings" is highlighted: Enter opens the system setting for this app.
        TestStores.awaitFocus(rule, TestStores.within("unknown_sources_modal"))
        TestStores.pressKeys(rule, KeyEvent.KEYCODE_ENTER)
        val settings = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${rule.activity.packageName}", settings.dataString)
        // The key's release stays with the modal: Home opens no card.
        rule.waitForIdle()
        rule.onNodeWithTag("unknown_sources_modal").assertExists()
    }

    @Test
    fun withInstallPermissionTheDownloadedApkGoesToTheInstaller() {
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        downloadTheUpdate()
        val app = shadowOf(rule.activity.application)
        // The download runs in real time off the main thread; the install starts on the main thread after it.
        val deadline = System.currentTimeMillis() + 15_000
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            rule.waitForIdle()
        }
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        rule.onNodeWithTag("unknown_sources_modal").assertDoesNotExist()
    }
}
