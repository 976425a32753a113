/*
 * Builds a coroutine body that waits 150 ms, then focuses the subtitle button.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun playerScreen30Focus10(
    subtitleButtonFocusRequester: FocusRequester
): suspend CoroutineScope.() -> Unit = {
    delay(150)
    try {
        // Any Exception from the request is caught and dropped, so a focus failure never reaches
        // the launching scope.
        subtitleButtonFocusRequester.requestFocus()
    } catch (_: Exception) {
    }
}
