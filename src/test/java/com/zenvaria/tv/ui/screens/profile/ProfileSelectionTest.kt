package com.zenvaria.tv.ui.screens.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileSelectionTest {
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

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun fillNameAndSave(name: String) {
        val field = rule.onNode(hasSetTextAction() and hasText("Name"))
        field.performTextClearance()
        field.performTextInput(name)
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun profilesAreCreatedEditedAndSelected() {
        waitForText("Who's watching?")
        rule.onNodeWithText("Add profile").performClick()
        fillNameAndSave("Anna")
        waitForText("Anna")

        rule.onNodeWithText("Edit profiles").performClick()
        rule.onNodeWithTag("profile_Anna").performClick()
        rule.onNodeWithTag("color_3").performClick()
        fillNameAndSave("Anne")
        waitForText("Anne")
        val repository = ProfileRepository(TestStores.context)
        val stored = runBlocking { repository.getProfiles() }.single()
        assertEquals("Anne" to ProfileColors.getByIndex(3), stored.name to stored.color)

        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithTag("profile_Anne").performClick()
        TestStores.assertLeftFor(rule, "profile_Anne", "home")
        rule.waitUntil(5_000) { runBlocking { repository.getActiveProfileId() } == stored.id }
        assertEquals(stored.id, rule.activity.profileManager.getProfileIdSync())
    }
}
