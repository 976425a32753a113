/*
 * Copies each emitted UpdateStatus into the view model's UI state, replacing only updateStatus.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.updater.UpdateStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsViewModelUpdaterStateCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<UpdateStatus> {
    override suspend fun emit(value: UpdateStatus) {
        // MutableStateFlow.update retries the copy if the state changes meanwhile, so concurrent
        // field changes survive.
        viewModel._uiState.update { it.copy(updateStatus = value) }
    }
}
