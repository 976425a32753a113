package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult

/** The bring-into-view requesters of the settings rows on screen, by slot index. */
internal class SettingsFocusTracker {
    val requesters = HashMap<Int, BringIntoViewRequester>()
}

/** Holds [requester] as slot [index] of [tracker] while the caller is composed. */
@Composable
internal fun SettingsFocusSlot(tracker: SettingsFocusTracker, index: Int, requester: BringIntoViewRequester) {
    DisposableEffect(tracker, index, requester) {
        tracker.requesters[index] = requester
        SettingsFocusSlotDisposable(tracker, index, requester)
    }
}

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
