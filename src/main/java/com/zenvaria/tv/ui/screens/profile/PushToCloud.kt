/*
 * Pushes to the cloud, discarding any exception so callers never see a failure.
 */
package com.zenvaria.tv.ui.screens.profile

internal suspend fun ProfileViewModel.pushToCloud() {
    runCatching { cloudSyncRepository.pushToCloud() }
}
