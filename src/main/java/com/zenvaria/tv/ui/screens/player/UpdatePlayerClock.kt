/*
 * Runs until cancelled, each second writing the current time and the projected playback end time
 * into state.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun updatePlayerClock(
    currentTime: MutableState<String>,
    clockFormat: String,
    endsAtTime: MutableState<String>,
    durationState: MutableLongState,
    positionState: MutableLongState
) {
    while (true) {
        val now = System.currentTimeMillis()
        currentTime.value = formatPlayerClockTime(now, clockFormat)

        if (durationState.value > 0 && positionState.value >= 0) {
            // E.g. duration 600000, position 150000 gives 450000 ms, so ends-at is now plus 7.5
            // minutes; a position past the duration clamps to now.
            val remainingMs = (durationState.value - positionState.value).coerceAtLeast(0)
            endsAtTime.value = formatPlayerClockTime(now + remainingMs, clockFormat)
        } else {
            endsAtTime.value = ""
        }
        delay(1000)
    }
}
