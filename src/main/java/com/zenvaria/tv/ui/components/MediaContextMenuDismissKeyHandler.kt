/*
 * Consumes only a Back or Escape key-down by calling onDismiss and returning true. Every other
 * event, including the key-up of Back, returns false so other handlers still see it.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for dismissing on back/escape
 */
internal class MediaContextMenuDismissKeyHandler(
    private val onDismiss: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val handled: Boolean
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.Back || event.key == Key.Escape)
        ) {
            onDismiss()
            handled = true
        } else {
            handled = false
        }
        return handled
    }
}
