package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Simple tap handler with no press feedback.
 * Just detects taps and calls onDelete immediately.
 */
internal class WebhookUrlDeleteTap(val onDelete: () -> Unit) {
    /**
     * Suspends for the lifetime of the pointer scope and calls onDelete on each tap.
     */
    suspend fun PointerInputScope.awaitDeleteTap() =
        detectTapGestures(onTap = { onDelete() })
}
