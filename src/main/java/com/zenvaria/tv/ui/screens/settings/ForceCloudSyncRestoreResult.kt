package com.zenvaria.tv.ui.screens.settings

private suspend fun SettingsViewModel.forceCloudSyncRestoreResult(): SettingsViewModel.CloudRestoreResult {
    // Identical to forceCloudSyncRestore: same true flag, same result returned.
    return restoreCloudStateToLocalInternal(true)
}
