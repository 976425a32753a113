/*
 * Waits one second, then pulls cloud data only if the given profile is still active, discarding
 * any exception.
 */
package com.zenvaria.tv.ui.screens.profile

import com.zenvaria.tv.data.model.Profile
import kotlinx.coroutines.delay

internal suspend fun ProfileViewModel.delayedPullFromCloud(profile: Profile) {
    delay(1000)
    // Skip if another profile became active meanwhile
    if (profileRepository.getActiveProfileId() != profile.id) return
    runCatching { cloudSyncRepository.pullFromCloud() }
}
