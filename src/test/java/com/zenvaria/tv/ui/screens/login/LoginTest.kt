/*
 * Fills MainActivity's login form and checks where the app goes and which e-mail the auth store
 * holds. The cases are signing in with the right password, signing in with a wrong one, and
 * creating a new account. StandIns start and the stores are reset in the constructor, before the
 * activity launches, and the stores are reset again after each test.
 */
package com.zenvaria.tv.ui.screens.login

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.dataStore
import com.zenvaria.tv.standin.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    init {
        StandIns.start()
        TestStores.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun submit(email: String, password: String, buttonTag: String) {
        // Exactly two text entry fields mean the form is shown; each is then found by its label
        // text.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        rule.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(email)
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
        rule.onNodeWithTag(buttonTag).performClick()
    }

    /**
     * First value of the auth dataStore; null when no e-mail has been saved.
     */
    private fun storedEmail() = runBlocking { TestStores.context.dataStore.data.first()[AuthRepository.PrefsKeys.USER_EMAIL] }

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun signInToStandInAccountLeavesLoginForHome() {
        submit(StandIns.EMAIL, StandIns.PASSWORD, "login_submit")
        TestStores.assertLeftFor(rule, "login_submit", "home")
        assertEquals(StandIns.EMAIL, storedEmail())
    }

    @Test
    fun wrongPasswordShowsTheRefusalAndStoresNothing() {
        submit(StandIns.EMAIL, "not-the-password", "login_submit")
        rule.waitUntil(10_000) {
            // The refusal text is searched in the unmerged tree, so it is found even when its node
            // is merged into a parent.
            rule.onAllNodes(hasText("Invalid login credentials"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        // A refused login leaves no e-mail stored.
        assertEquals(null, storedEmail())
    }

    @Test
    fun createAccountSignsInWithTheNewAccount() {
        // Same form, create button; leaving login and storing the new e-mail show the account was
        // made and signed in.
        submit("new-viewer@example.com", "fresh-pass", "login_create")
        TestStores.assertLeftFor(rule, "login_submit", "home")
        assertEquals("new-viewer@example.com", storedEmail())
    }
}
