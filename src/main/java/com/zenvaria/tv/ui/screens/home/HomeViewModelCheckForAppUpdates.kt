/*
 * Checks the update repository for a newer release and drives the shared update status; silent
 * checks skip the Checking state and every toast, but a newer release is always published.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.updater.UpdateStatus
import com.zenvaria.tv.updater.VersionUtils
import com.zenvaria.tv.ui.components.ToastType

suspend fun HomeViewModel.checkForAppUpdates(silent: Boolean) {

        if (!silent) updateStatusManager.updateStatus(UpdateStatus.Checking)

        appUpdateRepository.getLatestUpdate()
            .onSuccess { update ->
                val localVersion = appUpdateRepository.getInstalledVersionName()
                // Only a remote tag judged newer than the installed version keeps an update
                // status; every other outcome resets it, so Checking never lingers.
                if (VersionUtils.isRemoteNewer(update.tag, localVersion)) {
                    updateStatusManager.updateStatus(UpdateStatus.UpdateAvailable(update))
                } else if (!silent) {
                    _uiState.value = _uiState.value.copy(
                        toastMessage = "You already have the latest version",
                        toastType = ToastType.INFO
                    )
                    updateStatusManager.reset()
                } else {
                    updateStatusManager.reset()
                }
            }
            .onFailure { error ->
                if (!silent) {
                    _uiState.value = _uiState.value.copy(
                        toastMessage = error.message ?: "Failed to check for updates",
                        toastType = ToastType.ERROR
                    )
                }
                // Failure resets the status whether silent or not, clearing any Checking state set
                // above.
                updateStatusManager.reset()
            }
    }
