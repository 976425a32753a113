package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Collects plain refresh triggers and launcher CW channel refresh. */
internal class HomeViewModelRefreshCollector(
    private val model: HomeViewModel,
    private val scope: CoroutineScope
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Reloads all home data first. A launcher channel failure after it is caught and does not
        // end collection.
        model.loadHomeData()

        // Push Continue Watching to the Android TV launcher channel
        runCatching { model.launcherContinueWatchingRepository.refreshForCurrentProfile() }
    }
}
