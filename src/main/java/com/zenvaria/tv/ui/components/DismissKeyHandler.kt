/*
 * Consumes a key-down Back or Escape by calling onDismiss and returning true; every other event,
 * including the key-up of those keys, returns false and so is reported as not consumed.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DismissKeyHandler(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.Back, Key.Escape -> {
                    onDismiss()
                    return true
                }
            }
        }
        return false
    }
}
