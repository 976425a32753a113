/*
 * Feeds a profile flow into the view model: each emitted profile replaces only the profile field
 * of the UI state.
 */
package com.zenvaria.tv.ui.screens.profile

import com.zenvaria.tv.data.model.Profile
import kotlinx.coroutines.flow.FlowCollector

class ActiveProfileCollector(private val viewModel: ProfileViewModel) : FlowCollector<Profile> {
    override suspend fun emit(value: Profile) {
        viewModel._uiState.value = viewModel._uiState.value.copy(profile = value)
    }
}
