/*
 * Marks the given profile active by passing only its id to the repository.
 */
package com.zenvaria.tv.ui.screens.profile

import com.zenvaria.tv.data.model.Profile

internal suspend fun ProfileViewModel.setActiveProfile(profile: Profile) {
    profileRepository.setActiveProfile(profile.id)
}
