/*
 * Saves the session state, waiting 220 ms unless markOpened or changedChannel is set, and only
 * then schedules a cloud sync.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.repository.IptvTvSessionState

import kotlinx.coroutines.delay

internal suspend fun TvViewModel.rememberTvSession(
    markOpened: Boolean,
    changedChannel: Boolean,
    state: IptvTvSessionState
) {
    delay(if (markOpened || changedChannel) 0L else 220L)
    iptvRepository.saveTvSessionState(state)
    if (markOpened || changedChannel) {
        scheduleIptvCloudSync()
    }
}
