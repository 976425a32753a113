package com.zenvaria.tv.ui.screens.settings

private suspend fun SettingsViewModel.forceCloudSyncPushResult(): Result<Unit> {
    // Does the same push as forceCloudSyncPush and returns the Result untouched.
    return cloudSyncRepository.pushToCloud()
}
