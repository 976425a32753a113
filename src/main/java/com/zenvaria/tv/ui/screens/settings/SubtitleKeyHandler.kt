/*
 * Handles remote key presses for a vertical option list: Back or Escape dismisses, Up and Down
 * move focus by one within bounds, and Enter or center selects the focused option.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private inline fun KeyEvent.onKeyEvent(
    onDismiss: () -> Unit,
    safeIndex: Int,
    onFocusChange: (Int) -> Unit,
    options: List<String>,
    onSelect: (String) -> Unit,
): Boolean {
                // Key-up and other event types return false, leaving them unhandled.
                if (type != KeyEventType.KeyDown) return false
                return when (key) {
                    Key.Back, Key.Escape -> { onDismiss(); true }
                    Key.DirectionUp -> {
                        // Presses at either end still return true, so they are consumed without
                        // moving focus; with three options, Down at index 2 does nothing.
                        if (safeIndex > 0) onFocusChange(safeIndex - 1)
                        true
                    }
                    Key.DirectionDown -> {
                        if (safeIndex < options.size - 1) onFocusChange(safeIndex + 1)
                        true
                    }
                    Key.Enter, Key.DirectionCenter -> {
                        // safeIndex must lie within options here; an empty list skips selection.
                        if (options.isNotEmpty()) onSelect(options[safeIndex])
                        true
                    }
                    else -> false
                }
            }
