/*
 * Gives the media context menu the same key logic as LiveTvContextMenuKeyHandler. Up and Down move
 * the shared focused index, clamped between 0 and the last item. Enter or DPad center fires that
 * item's action and then onDismiss, and Back or Escape calls onDismiss alone. Returning true stops
 * the event, and key-up events and unlisted keys return false.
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
internal class MediaContextMenuKeyHandler(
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
                handled = true
            } else if (key == Key.DirectionDown) {
                if (focusedIndex.intValue < menuItems.size - 1) {
                    // With 3 items the index stops at 2, and Down is still consumed there.
                    focusedIndex.intValue = focusedIndex.intValue + 1
                }
                handled = true
            } else if (key != Key.Enter && key != Key.DirectionCenter) {
                if (key == Key.Back || key == Key.Escape) {
                    onDismiss()
                    handled = true
                }
            } else {
                // The action runs before dismissal, and an empty list or an out-of-range index
                // throws here.
                menuItems[focusedIndex.intValue].action()
                onDismiss()
                handled = true
            }
        }
        return handled
    }
}
