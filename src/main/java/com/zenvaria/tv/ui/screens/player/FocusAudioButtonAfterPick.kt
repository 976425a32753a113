/*
 * Builds a coroutine body that focuses the audio button 120 ms after it starts.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun focusAudioButtonAfterPick(
    audioButtonFocusRequester: FocusRequester
): suspend CoroutineScope.() -> Unit = {
    delay(120)
    runCatching {
        // runCatching swallows any error from the focus request, so the coroutine still ends
        // normally.
        audioButtonFocusRequester.requestFocus()
    }
}
