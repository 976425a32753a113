/*
 * Turns key-down presses into context menu behaviour: Back or Escape dismisses, Up and Down move a
 * shared focus index over the actions, and Enter or center runs the focused action; the result
 * reports whether the event was consumed.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ContextMenuKeyHandler(
    private val onDismiss: () -> Unit,
    private val actions: List<ContextAction>,
    private val focusedIndex: MutableIntState,
    private val onAction: (ContextAction) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // Key-up events are left unhandled, so each press acts once instead of on both down and
        // up.
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.Back, Key.Escape -> {
                    onDismiss()
                    handled = true
                }
                Key.DirectionUp -> {
                    if (focusedIndex.intValue > 0) {
                        focusedIndex.intValue--
                    }
                    handled = true
                }
                Key.DirectionDown -> {
                    // Stops at the last index; with an empty list, size - 1 is -1, so the index
                    // never moves, yet Down is still consumed.
                    if (focusedIndex.intValue < actions.size - 1) {
                        focusedIndex.intValue++
                    }
                    handled = true
                }
                Key.Enter, Key.DirectionCenter -> {
                    actions.getOrNull(focusedIndex.intValue)?.let { onAction(it) }
                    handled = true
                }
            }
        }
        return handled
    }
}
