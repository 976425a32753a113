/*
 * A Robolectric test that launches MainActivity with empty TestStores and checks that, with no
 * stored session, the login submit button appears.
 */
package com.zenvaria.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        // The reset in init runs before the rule starts the activity, so no session left by
        // another test can route past login.
        com.zenvaria.tv.TestStores.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun withoutStoredSessionStartsOnLogin() {
        // Polls for up to 5 s, so a login screen that appears after the first frame still passes;
        // on timeout the test fails.
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag("login_submit")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("login_submit").assertIsDisplayed()
        // Also checks that the activity runs under the app's own Application class.
        assertEquals(ZenvariaApplication::class.java, rule.activity.application.javaClass)
    }
}
