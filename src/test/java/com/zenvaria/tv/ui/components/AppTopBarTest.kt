/*
 * Renders AppTopBar with the Frigate flag held in mutable state, then checks which tabs exist and
 * what clicks report. It also checks the index helpers that map a focus index to an item.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.util.LocalFrigateConfigured
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class AppTopBarTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun camerasTabOnlyWithFrigateAndTheProfileEntryFollowsTheTabs() {
        // Changing this state recomposes the provider, so the same composition shows the Cameras
        // tab later.
        val frigate = mutableStateOf(false)
        val selected = mutableListOf<SidebarItem?>()
        rule.setContent {
            CompositionLocalProvider(LocalFrigateConfigured provides frigate.value) {
                AppTopBar(SidebarItem.HOME, isSidebarFocused = true, focusedIndex = 0, profile = Profile("p1", "Ana"), onSelect = { selected += it })
            }
        }
        rule.onNodeWithTag("topbar_cameras").assertDoesNotExist()
        rule.onNodeWithTag("topbar_profile").performClick()
        rule.onNodeWithTag("topbar_settings").performClick()
        // The profile entry reports null and the Settings tab reports SETTINGS.
        assertEquals(listOf(null, SidebarItem.SETTINGS), selected)
        // Focus index: the tabs, then the profile entry (null) as the last index.
        assertEquals(null, topBarFocusedItem(topBarMaxIndex(hasProfile = true, frigateConfigured = false), true, false))
        assertEquals(4, topBarMaxIndex(hasProfile = false, frigateConfigured = false))

        frigate.value = true
        rule.onNodeWithTag("topbar_cameras").assertExists()
        // Index 4, the last index with neither profile nor Frigate, maps to CAMERAS when both
        // flags are true.
        assertEquals(SidebarItem.CAMERAS, topBarFocusedItem(4, true, true))
    }
}
