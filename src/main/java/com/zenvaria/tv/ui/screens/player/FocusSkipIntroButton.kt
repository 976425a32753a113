/*
 * Builds a coroutine body that focuses the skip-intro button after a 40 ms delay.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun focusSkipIntroButton(
    skipIntroFocusRequester: FocusRequester
): suspend CoroutineScope.() -> Unit = {
    delay(40)
    runCatching {
        // Any exception thrown by requestFocus is discarded by runCatching.
        skipIntroFocusRequester.requestFocus()
    }
}
