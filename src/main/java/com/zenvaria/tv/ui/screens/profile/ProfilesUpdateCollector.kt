/*
 * Feeds a profile-list flow into the view model: each emitted list replaces only the profiles
 * field of the UI state.
 */
package com.zenvaria.tv.ui.screens.profile

import com.zenvaria.tv.data.model.Profile
import kotlinx.coroutines.flow.FlowCollector

class ProfilesUpdateCollector(private val viewModel: ProfileViewModel) : FlowCollector<List<Profile>> {
    override suspend fun emit(value: List<Profile>) {
        viewModel._uiState.value = viewModel._uiState.value.copy(profiles = value)
    }
}
