/*
 * Requests focus on the source button 150 ms after being called, ignoring any Throwable the
 * request raises.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusSourceButtonOnDismiss(
    sourceButtonFocusRequester: FocusRequester
) {
    delay(150)
    try {
        sourceButtonFocusRequester.requestFocus()
    } catch (_: Throwable) {
        // Focus requester may not be attached
    }
}
