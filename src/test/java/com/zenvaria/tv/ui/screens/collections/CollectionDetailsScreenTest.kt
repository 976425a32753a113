/*
 * Shows CollectionDetailsScreen for collection 501 with a real view model and long-presses a
 * member's poster. It then drives the context menu by keys until onAddToList receives the item.
 * The callback writes into a local list, which the test polls.
 */
package com.zenvaria.tv.ui.screens.collections

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A collection member's long press opens the compact menu, whose keys reach "Add to list". */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CollectionDetailsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theCompactMenuAddsAMemberToTheList() {
        // The servers start inside the test, before the view model and its repositories are built.
        StandIns.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val viewModel = CollectionDetailsViewModel(CatalogRepository(context, ProfileManager(context, ProfileRepository(context))), TestStores.mediaRepository())
        val added = mutableListOf<MediaItem>()
        rule.setContent { CollectionDetailsScreen("501", viewModel, onAddToList = { added += it }) }
        // Waits up to 15 s for the collection's members to load and render.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("The Lantern Keeper II").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("The Lantern Keeper II")[0].performTouchInput { longClick() }
        rule.onNodeWithTag("context_menu").assertExists()
        // Key presses are sent only after the menu holds focus, so that they reach the menu.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("context_menu") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Play, Toggle watched, Add to list.
        rule.onNodeWithTag("context_menu").performKeyInput {
            pressKey(Key.DirectionDown)
            pressKey(Key.DirectionDown)
            // Two Down presses from Play land on Add to list, which Enter selects.
            pressKey(Key.Enter)
        }
        rule.waitUntil(5_000) { added.isNotEmpty() }
        // Exactly one item, with id 9105, reaches the callback.
        assertEquals(listOf(9105), added.map { it.id })
        // Choosing an entry closes the menu.
        rule.onNodeWithTag("context_menu").assertDoesNotExist()
    }
}
