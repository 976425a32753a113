/*
 * Maps key-down events to menu navigation. Up and Down step a caller-owned focused index through
 * the item list. Enter or DPad center runs the focused item's action and then dismisses, and Back
 * or Escape only dismisses. The index is a MutableIntState shared with the caller, so each change
 * made here is the value the menu reads. Key-up events and other keys return false.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for context menu navigation
 */
internal class LiveTvContextMenuKeyHandler(
    private val menuItems: List<MenuItem>,
    private val onDismiss: () -> Unit,
    private val focusedIndex: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        if (event.type == KeyEventType.KeyDown) {
            val key = event.key
            if (key == Key.DirectionUp) {
                if (focusedIndex.intValue > 0) {
                    focusedIndex.intValue = focusedIndex.intValue - 1
                }
                // Up is consumed even at index 0, so the event never passes outward.
                handled = true
            } else if (key == Key.DirectionDown) {
                if (focusedIndex.intValue < menuItems.size - 1) {
                    focusedIndex.intValue = focusedIndex.intValue + 1
                }
                handled = true
            } else if (key != Key.Enter && key != Key.DirectionCenter) {
                if (key == Key.Back || key == Key.Escape) {
                    onDismiss()
                    handled = true
                }
            } else {
                // Needs a non-empty list with the index in range.
                menuItems[focusedIndex.intValue].action()
                onDismiss()
                handled = true
            }
        }
        return handled
    }
}
