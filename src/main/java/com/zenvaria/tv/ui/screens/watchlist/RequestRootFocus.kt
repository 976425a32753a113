package com.zenvaria.tv.ui.screens.watchlist

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Waits briefly, then requests focus on the root, ignoring any failure.
private suspend fun requestRootFocus(
    focusRequester: FocusRequester,
) {
    // The 40 ms suspension is cancellable, so a cancelled caller never reaches the focus request.
    delay(40)
    runCatching { focusRequester.requestFocus() }
}
