package com.zenvaria.tv.ui.screens.home

import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun rowPreloadAfterIdle(
    triple: Triple<Int, Int, Long>,
    rowPreloadIdleMs: Long,
    focusState: HomeFocusState,
    viewModel: HomeViewModel,
) {
    val (rowIndex, itemIndex, navEventTime) = triple
    // Only load images after user has idled on a row for rowPreloadIdleMs
    val idleForMs = if (navEventTime > 0) SystemClock.elapsedRealtime() - navEventTime else rowPreloadIdleMs
    // With a 800 ms threshold and navigation 300 ms ago, this waits 500 ms; a non-positive nav
    // time counts as fully idle.
    if (idleForMs < rowPreloadIdleMs) {
        delay(rowPreloadIdleMs - idleForMs)
    }
    // Only preload if user hasn't navigated away
    if (focusState.currentRowIndex != rowIndex) return
    if (focusState.currentItemIndex != itemIndex) return

    // The current row, then the next two rows, are preloaded only when focus stayed on the same
    // row and item.
    viewModel.onFocusChanged(rowIndex, itemIndex, true)
    viewModel.preloadLogosForCategory(rowIndex, true)
    viewModel.preloadLogosForCategory(rowIndex + 1, false)
    viewModel.preloadLogosForCategory(rowIndex + 2, false)
}
