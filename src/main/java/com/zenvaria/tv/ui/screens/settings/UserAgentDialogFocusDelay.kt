/*
 * Waits 150 milliseconds in a coroutine, then asks the dialog's input field requester to take
 * focus.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class UserAgentDialogFocusDelay(
    private val inputFocusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during this delay, requestFocus is never called.
        delay(150)
        inputFocusRequester.requestFocus()
    }
}
