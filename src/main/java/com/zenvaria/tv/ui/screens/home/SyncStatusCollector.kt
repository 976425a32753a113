/*
 * Forces a Continue Watching refresh with sync whenever a COMPLETED sync status arrives; every
 * other status is ignored.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.repository.SyncStatus
import kotlinx.coroutines.flow.FlowCollector

internal class SyncStatusCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<SyncStatus> {
    override suspend fun emit(status: SyncStatus) {
        if (status == SyncStatus.COMPLETED) {
            viewModel.refreshContinueWatchingOnly(forceSync = true)
        }
    }
}
