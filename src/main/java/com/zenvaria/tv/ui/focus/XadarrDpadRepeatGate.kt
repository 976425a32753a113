package com.zenvaria.tv.ui.focus

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Throttles held-down D-pad keys: a key-repeat event passes only when at least the axis' minimum
 * interval has gone by since the last event that passed on that axis. First presses, key-ups and
 * non-arrow keys always pass. Created by rememberXadarrDpadRepeatGate.
 */
class XadarrDpadRepeatGate(
    val horizontalMinRepeatIntervalMs: Long,
    val verticalMinRepeatIntervalMs: Long
) {
    private var lastHorizontalPassMs = Long.MIN_VALUE
    private var lastVerticalPassMs = Long.MIN_VALUE

    /**
     * Returns true when the event should be handled, false when it should be dropped as a
     * too-fast repeat.
     */
    fun tryPass(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return true
        val key = event.key
        val horizontal = key == Key.DirectionLeft || key == Key.DirectionRight
        val vertical = key == Key.DirectionUp || key == Key.DirectionDown
        if (!horizontal && !vertical) return true

        val native = event.nativeKeyEvent
        val now = native.eventTime
        val isRepeat = native.repeatCount > 0
        val lastPass = if (horizontal) lastHorizontalPassMs else lastVerticalPassMs
        val interval = if (horizontal) horizontalMinRepeatIntervalMs else verticalMinRepeatIntervalMs
        if (isRepeat && lastPass != Long.MIN_VALUE && now - lastPass < interval) return false

        if (horizontal) lastHorizontalPassMs = now else lastVerticalPassMs = now
        return true
    }
}
