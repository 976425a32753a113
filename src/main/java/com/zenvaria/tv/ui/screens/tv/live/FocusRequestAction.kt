package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds the requester so focus can be requested later, on demand.
 */
internal class FocusRequestAction(
    private val itemScope: LazyItemScope,
    private val requester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        // The requester may not be attached yet; failures are ignored.
        runCatching { requester.requestFocus() }
    }
}
