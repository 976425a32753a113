/*
 * Mirrors each auth state into the settings UI state and runs a cloud restore once per signed-in
 * user. The view model's lastCloudSyncedUserId stops repeat emissions for the same user from
 * restoring again, and signing out clears it so the next sign-in restores. A pending profile
 * switch is flagged only after the restore call returns.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.repository.AuthState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class AuthStateCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<AuthState> {
    override suspend fun emit(authState: AuthState) {
        val isAuthed = authState is AuthState.Authenticated
        val emailValue = (authState as? AuthState.Authenticated)?.email
        val authedUserId = (authState as? AuthState.Authenticated)?.userId
        viewModel._uiState.update { it.copy(
            isLoggedIn = isAuthed,
            email = emailValue
        ) }
        // Nothing runs for a null or blank user id, or for the user already handled.
        if (!authedUserId.isNullOrBlank() && viewModel.lastCloudSyncedUserId != authedUserId) {
            viewModel.lastCloudSyncedUserId = authedUserId
            val restoreResult = viewModel.restoreCloudStateToLocalInternal(injectRdApiKeyIfCurrentEmpty = true)
            // When the cloud holds no backup, the local settings are pushed up instead.
            if (restoreResult == SettingsViewModel.CloudRestoreResult.NO_BACKUP) {
                viewModel.syncLocalStateToCloud(true, true)
            }

            // If login was initiated from profile management, start the profile
            // switch only after the cloud restore has completed.
            if (viewModel.pendingProfileSwitchAfterCloudLogin) {
                viewModel.pendingProfileSwitchAfterCloudLogin = false
                viewModel._uiState.update { it.copy(pendingProfileSwitch = true) }
            }
        } else if (!isAuthed) {
            viewModel.lastCloudSyncedUserId = null
        }

    }
}
