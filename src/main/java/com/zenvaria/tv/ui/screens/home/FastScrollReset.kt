package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Raises the fast-scroll flag, then clears it after the threshold unless newer navigation
 * happened.
 */
internal suspend fun resetFastScrollAfterDelay(
    anchor: Long,
    fastScrollThresholdMs: Long,
    focusState: HomeFocusState,
    isFastScrolling: MutableState<Boolean>,
) {
    // A non-positive anchor means no event to wait on, so the flag clears at once.
    if (anchor <= 0L) {
        isFastScrolling.value = false
        return
    }

    isFastScrolling.value = true
    delay(fastScrollThresholdMs)
    // Only clear the flag if no newer navigation event arrived during the delay.
    if (focusState.lastNavEventTime == anchor) {
        isFastScrolling.value = false
    }
}
