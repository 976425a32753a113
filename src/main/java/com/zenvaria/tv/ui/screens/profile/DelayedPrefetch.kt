/*
 * Waits 45 seconds, then prefetches startup data only if the given profile is still the active
 * one.
 */
package com.zenvaria.tv.ui.screens.profile

import com.zenvaria.tv.data.model.Profile
import kotlinx.coroutines.delay

internal suspend fun ProfileViewModel.delayedPrefetch(profile: Profile) {
    delay(45000)
    // Skip if another profile became active meanwhile
    if (profileRepository.getActiveProfileId() != profile.id) return
    // Any exception from the prefetch is discarded.
    runCatching { iptvRepository.prefetchFreshStartupData() }
}
