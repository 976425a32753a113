/*
 * Requests focus on the subtitle button after suspending 150 ms; a cancelled caller never reaches
 * the request.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusSubtitleButtonAfterSubtitlesOff(
    subtitleButtonFocusRequester: FocusRequester
) {
    delay(150)
    try {
        subtitleButtonFocusRequester.requestFocus()
    } catch (_: Exception) {
        // Focus requester might not be ready yet
    }
}
