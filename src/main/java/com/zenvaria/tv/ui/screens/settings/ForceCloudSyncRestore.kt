/*
 * Runs the internal cloud restore with true and returns its result.
 */
package com.zenvaria.tv.ui.screens.settings

internal suspend fun SettingsViewModel.forceCloudSyncRestore(): SettingsViewModel.CloudRestoreResult {
    return restoreCloudStateToLocalInternal(true)
}
