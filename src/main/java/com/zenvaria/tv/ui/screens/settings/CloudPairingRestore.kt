/*
 * Restores cloud state into local settings by calling the view model's internal restore with true,
 * returning its CloudRestoreResult unchanged.
 */
package com.zenvaria.tv.ui.screens.settings

import kotlinx.coroutines.CoroutineScope

internal class CloudPairingRestore(
    private val viewModel: SettingsViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope): SettingsViewModel.CloudRestoreResult = viewModel.restoreCloudStateToLocalInternal(true)
}
