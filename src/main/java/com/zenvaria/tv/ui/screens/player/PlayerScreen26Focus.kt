package com.zenvaria.tv.ui.screens.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun playerScreen26Focus(
    subtitleButtonFocusRequester: FocusRequester
): suspend CoroutineScope.() -> Unit = {
    delay(120)
    runCatching {
        // requestFocus throws if the requester is still unattached; runCatching drops that.
        subtitleButtonFocusRequester.requestFocus()
    }
}
