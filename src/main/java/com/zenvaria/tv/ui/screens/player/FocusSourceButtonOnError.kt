/*
 * Builds a coroutine body that focuses the source button 120 ms after it starts.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun focusSourceButtonOnError(
    sourceButtonFocusRequester: FocusRequester
): suspend CoroutineScope.() -> Unit = {
    delay(120)
    runCatching {
        // runCatching discards any error thrown while requesting focus.
        sourceButtonFocusRequester.requestFocus()
    }
}
