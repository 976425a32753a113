package com.zenvaria.tv.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

/**
 * Slot 0 is the device name field, 1 is the regex field, and 2 and 3 are the side-by-side dismiss
 * and save buttons.
 */
public class QualityFilterKeyHandler(
  private val onDismiss: () -> Unit,
  private val totalItems: Int,
  private val deviceNameRequester: FocusRequester,
  private val regexPatternRequester: FocusRequester,
  private val regexPattern: String,
  private val onSave: () -> Unit,
  private val focusedIndex: MutableIntState,
) : (KeyEvent) -> Boolean {
  public override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is handled; other event types return false and pass through.
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.Back, Key.Escape -> {
                    onDismiss()
                    return true
                }
                // Up and down stay within 0 to totalItems - 1.
                Key.DirectionUp -> {
                    if (focusedIndex.intValue > 0) focusedIndex.intValue--
                    return true
                }
                Key.DirectionDown -> {
                    if (focusedIndex.intValue < totalItems - 1) focusedIndex.intValue++
                    return true
                }
                // Left and right only swap between slots 2 and 3; on other slots the key is
                // consumed without effect.
                Key.DirectionLeft -> {
                    if (focusedIndex.intValue == 3) focusedIndex.intValue = 2
                    return true
                }
                Key.DirectionRight -> {
                    if (focusedIndex.intValue == 2) focusedIndex.intValue = 3
                    return true
                }
                Key.Enter, Key.DirectionCenter -> {
                    when (focusedIndex.intValue) {
                        0 -> deviceNameRequester.requestFocus()
                        1 -> regexPatternRequester.requestFocus()
                        2 -> onDismiss()
                        // Save is ignored while the pattern is blank or whitespace only.
                        3 -> if (regexPattern.trim().isNotBlank()) onSave()
                    }
                    return true
                }
            }
        }
        return false
    }
}
