/*
 * Turns key presses in the email and password modal into focus moves across five focus indices, or
 * into dismiss, sign-in or create-account callbacks. The index is held in a shared
 * MutableIntState, so writing it here lets whatever reads that state redraw the focus.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Focus indices 2, 3 and 4 are the Cancel, Sign In and Create account actions,
 * laid out left to right; indices 0 and 1 sit above them.
 */
internal class CloudEmailPasswordModalKeyHandler(
    private val onDismiss: () -> Unit,
    private val onSignIn: () -> Unit,
    private val onCreateAccount: () -> Unit,
    private val focusedIndex: MutableIntState,
) : (KeyEvent) -> Boolean {

    override operator fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act. Key-up and other event types return false, so one press cannot
        // fire twice.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Back, Key.Escape -> { onDismiss(); true }
            Key.DirectionUp -> {
                focusedIndex.intValue = when (focusedIndex.intValue) {
                    1 -> 0
                    // Up from any bottom-row action goes back to index 1. Index 0 and unknown
                    // values stay put, but the key is still consumed.
                    2, 3, 4 -> 1
                    else -> focusedIndex.intValue
                }
                true
            }
            Key.DirectionDown -> {
                // Down steps from 0 to 1 to 2, and from 2 to 3. Indices 3, 4 and unknown values
                // stay put.
                focusedIndex.intValue = when (focusedIndex.intValue) {
                    0 -> 1
                    1 -> 2
                    2 -> 3
                    else -> focusedIndex.intValue
                }
                true
            }
            // Left and Right move only along the bottom row. For example, Right from 2 gives 3,
            // then 4, then stays at 4. Indices 0 and 1 do not change.
            Key.DirectionLeft -> {
                focusedIndex.intValue = when (focusedIndex.intValue) {
                    3 -> 2
                    4 -> 3
                    else -> focusedIndex.intValue
                }
                true
            }
            Key.DirectionRight -> {
                focusedIndex.intValue = when (focusedIndex.intValue) {
                    2 -> 3
                    3 -> 4
                    else -> focusedIndex.intValue
                }
                true
            }
            Key.Enter, Key.DirectionCenter -> {
                // Confirm runs the action for the focused bottom-row index. For 0, 1 or any other
                // value it returns false and leaves the event unconsumed.
                when (focusedIndex.intValue) {
                    2 -> { onDismiss(); true }
                    3 -> { onSignIn(); true }
                    4 -> { onCreateAccount(); true }
                    else -> false
                }
            }
            else -> false
        }
    }
}
