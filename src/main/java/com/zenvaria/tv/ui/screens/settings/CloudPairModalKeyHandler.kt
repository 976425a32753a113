/*
 * Handles key presses for the pairing modal, which has two actions at focus indices 0 and 1 in a
 * shared MutableIntState. Confirm triggers the focused action, and Back or Escape dismisses the
 * modal.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CloudPairModalKeyHandler(
    private val onDismiss: () -> Unit,
    private val onUseEmailPassword: () -> Unit,
    private val focusedIndex: MutableIntState,
) : (KeyEvent) -> Boolean {

    override operator fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so only the down press acts.
        if (event.type != KeyEventType.KeyDown) return false

        return when (event.key) {
            Key.Back, Key.Escape -> { onDismiss(); true }
            // Left and Right set the index outright instead of stepping, so repeated presses stay
            // at 0 or 1.
            Key.DirectionLeft -> { focusedIndex.intValue = 0; true }
            Key.DirectionRight -> { focusedIndex.intValue = 1; true }
            Key.Enter, Key.DirectionCenter -> {
                // An index other than 0 or 1 leaves confirm unconsumed.
                when (focusedIndex.intValue) {
                    0 -> { onDismiss(); true }
                    1 -> { onUseEmailPassword(); true }
                    else -> false
                }
            }
            else -> false
        }
    }
}
