package com.zenvaria.tv.ui.screens.settings

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Request focus on the URL field after a short delay. */
internal suspend fun CoroutineScope.focusAfterDelay(
    inputFocusRequester: FocusRequester
) {
    // Waits 150 ms so the field is composed before focus is requested.
    delay(150)
    inputFocusRequester.requestFocus()
}
