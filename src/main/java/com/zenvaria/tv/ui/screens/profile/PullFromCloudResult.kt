/*
 * Pulls cloud data and returns its restore result, or null if the pull throws.
 */
package com.zenvaria.tv.ui.screens.profile

import com.zenvaria.tv.data.repository.CloudSyncRepository

internal suspend fun ProfileViewModel.pullFromCloudResult(): CloudSyncRepository.RestoreResult? {
    return runCatching { cloudSyncRepository.pullFromCloud() }.getOrNull()
}
