package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.DisposableEffectResult

private class SettingsFocusSlotDisposable(
    private val tracker: SettingsFocusTracker,
    private val index: Int,
    private val requester: BringIntoViewRequester
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only if this index still holds this requester, so a newer registration for it
        // survives.
        if (tracker.requesters.get(index) === requester) tracker.requesters.remove(index)
    }
}
