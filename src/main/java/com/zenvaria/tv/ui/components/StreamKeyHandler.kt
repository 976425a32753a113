/*
 * Handles key-down events for a screen with two focus zones. The zone, focused tab, selected tab
 * and focused stream are held in shared Compose state, so the UI redraws as this handler changes
 * them. Up and down move within the active zone, left and right switch zones, Enter or centre
 * selects, and Back or Escape closes. Every recognised key-down returns true and is consumed even
 * when nothing moves, while other keys return false.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.zenvaria.tv.data.model.StreamSource

// D-pad navigation between the tab column ("tabs") and the stream list ("streams").
internal class StreamKeyHandler(
    private val onClose: () -> Unit,
    private val tabLabels: List<String>,
    private val flatStreams: List<StreamSource>,
    private val focusZone: MutableState<String>,
    private val focusedTabIndex: MutableIntState,
    private val selectedTabIndex: MutableIntState,
    private val focusedIndex: MutableIntState,
    private val onSelect: (StreamSource) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types fall through as unhandled, so each press acts only on its
        // down event.
        return if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                Key.Back, Key.Escape -> {
                    onClose()
                    true
                }
                Key.DirectionUp -> {
                    if (focusZone.value == "tabs") {
                        if (focusedTabIndex.intValue > 0) {
                            focusedTabIndex.intValue = focusedTabIndex.intValue - 1
                            // Moving between tabs also selects the new tab and resets the stream
                            // focus to the first row.
                            selectedTabIndex.intValue = focusedTabIndex.intValue
                            focusedIndex.intValue = 0
                        }
                    } else if (focusedIndex.intValue > 0) {
                        focusedIndex.intValue = focusedIndex.intValue - 1
                    }
                    true
                }
                Key.DirectionDown -> {
                    if (focusZone.value == "tabs") {
                        // Bound check: with three tabs, index 2 is the last, so Down from index 2
                        // changes nothing but is still consumed.
                        if (focusedTabIndex.intValue < tabLabels.size - 1) {
                            focusedTabIndex.intValue = focusedTabIndex.intValue + 1
                            selectedTabIndex.intValue = focusedTabIndex.intValue
                            focusedIndex.intValue = 0
                        }
                    } else if (focusedIndex.intValue < flatStreams.size - 1) {
                        focusedIndex.intValue = focusedIndex.intValue + 1
                    }
                    true
                }
                Key.DirectionLeft -> {
                    if (focusZone.value == "streams") {
                        // Left only reaches the tab column when more than one tab exists, and tab
                        // focus returns to the selected tab; with a single tab the focus stays on
                        // the streams.
                        if (tabLabels.size > 1) {
                            focusZone.value = "tabs"
                            focusedTabIndex.intValue = selectedTabIndex.intValue
                        }
                    }
                    true
                }
                Key.DirectionRight -> {
                    if (focusZone.value == "tabs") {
                        focusZone.value = "streams"
                        focusedIndex.intValue = 0
                    }
                    true
                }
                Key.Enter, Key.DirectionCenter -> {
                    if (focusZone.value == "tabs") {
                        focusZone.value = "streams"
                        focusedIndex.intValue = 0
                    } else {
                        // getOrNull guards an empty or shorter list: with no streams, Enter does
                        // nothing instead of throwing.
                        val stream = flatStreams.getOrNull(focusedIndex.intValue)
                        if (stream != null) {
                            onSelect(stream)
                        }
                    }
                    true
                }
                else -> false
            }
        } else false
    }
}
