package com.zenvaria.tv.ui.screens.settings

import kotlinx.coroutines.CoroutineScope

private class StartCloudPollingRestoreResult(
    private val viewModel: SettingsViewModel
) {
    /**
     * Makes the same call as StartCloudPollingRestore, always with true, returning its result
     * unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): SettingsViewModel.CloudRestoreResult = viewModel.restoreCloudStateToLocalInternal(true)
}
