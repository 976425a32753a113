package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusPlayerContainer(
    containerFocusRequester: FocusRequester
) {
    // Waits only 50 ms, then requests focus; a failed request is dropped.
    delay(50)
    try {
        containerFocusRequester.requestFocus()
    } catch (_: Exception) {
        // FocusRequester not attached yet — safe to ignore
    }
}
