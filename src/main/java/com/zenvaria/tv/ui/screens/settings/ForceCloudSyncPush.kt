/*
 * Pushes local state to the cloud and returns the repository's result unchanged.
 */
package com.zenvaria.tv.ui.screens.settings

internal suspend fun SettingsViewModel.forceCloudSyncPush(): Result<Unit> {
    return cloudSyncRepository.pushToCloud()
}
