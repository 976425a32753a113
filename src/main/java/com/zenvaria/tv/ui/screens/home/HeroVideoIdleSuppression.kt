package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun heroVideoIdleSuppression(
    pair: Pair<Long, Boolean>,
    heroVideoIdleThresholdMs: Long,
    focusState: HomeFocusState,
    suppressHeroVideoPlayback: MutableState<Boolean>,
) {
    val (anchor, shouldSuppress) = pair
    if (shouldSuppress) {
        suppressHeroVideoPlayback.value = true
        return
    }
    if (anchor <= 0L) {
        // No nav anchor yet: playback is not suppressed.
        suppressHeroVideoPlayback.value = false
        return
    }
    // Suppressed during the wait, and stays suppressed if navigation moved the anchor or the
    // sidebar took focus.
    suppressHeroVideoPlayback.value = true
    delay(heroVideoIdleThresholdMs)
    // After delay, nav time must not have changed (i.e. user is still idle).
    if (focusState.lastNavEventTime != anchor) {
        return
    }
    if (focusState.isSidebarFocused) {
        return
    }
    suppressHeroVideoPlayback.value = false
}
