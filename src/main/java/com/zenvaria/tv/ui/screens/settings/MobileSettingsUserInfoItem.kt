/*
 * Renders the account and connection section of the mobile settings screen as a single lazy-list
 * item. It is a titled category of rows covering profile switching, cloud sync, Trakt sign-in,
 * server URLs, API credentials and the app version. Each row's right-hand label comes from a
 * SettingsUiState snapshot. Clicks either call SettingsViewModel actions directly or invoke
 * caller-supplied callbacks that open the matching edit dialog.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zenvaria.tv.R
import com.zenvaria.tv.updater.UpdateStatus

/**
 * Implemented as an object that is itself a composable lambda, so it can be passed straight into a
 * lazy list's item slot. It holds no state of its own, and every label reads the uiState given at
 * construction.
 */
public class MobileSettingsUserInfoItem(
  private val onSwitchProfile: () -> Unit,
  private val uiState: SettingsUiState,
  private val viewModel: SettingsViewModel,
  private val onShowSyncServerUrlDialog: () -> Unit,
  private val onShowEpiseerrUrlDialog: () -> Unit,
  private val onShowTmdbApiKeyDialog: () -> Unit,
  private val onShowTraktClientIdDialog: () -> Unit,
  private val onShowTraktClientSecretDialog: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
        MobileSettingsCategory("USER INFO & ACCOUNT") {
            MobileSettingsRow(
                icon = Icons.Default.SwitchAccount,
                title = stringResource(R.string.switch_profile),
                actionText = "",
                onClick = onSwitchProfile
            )
            // Shows an ellipsis instead of SYNC while uiState reports a forced sync in progress.
            MobileSettingsRow(
                icon = Icons.Default.Sync,
                title = stringResource(R.string.force_cloud_sync),
                subtitle = "Push/pull latest with sync server",
                actionText = if (uiState.isForceCloudSyncing) "…" else "SYNC",
                onClick = viewModel::forceCloudSyncNow
            )
            // The label and the click handler read the same isTraktAuthenticated flag, so the
            // button does what it names: it disconnects when signed in and starts the auth flow
            // otherwise.
            MobileSettingsRow(
                icon = Icons.Default.Movie,
                title = stringResource(R.string.trakt_account),
                actionText = if (uiState.isTraktAuthenticated) "Disconnect" else "Connect",
                onClick = { if (uiState.isTraktAuthenticated) viewModel.disconnectTrakt() else viewModel.startTraktAuth() }
            )
            // isBlank treats a whitespace-only value as unset, so a URL made only of spaces still
            // shows Not set. The three credential rows below use the same rule.
            MobileSettingsRow(
                icon = Icons.Default.Cloud,
                title = "Sync Server",
                subtitle = "Xadarr setup server for settings sync",
                actionText = if (uiState.syncServerUrl.isBlank()) "Not set" else "Set",
                onClick = onShowSyncServerUrlDialog
            )
            MobileSettingsRow(
                icon = Icons.Default.Cloud,
                title = "Episeerr URL",
                subtitle = "Direct URL to your Episeerr instance",
                actionText = if (uiState.episeerrUrl.isBlank()) "Not set" else "Set",
                onClick = onShowEpiseerrUrlDialog
            )
            // The credential rows only report whether a value exists and never display it; editing
            // happens in the dialog opened by each callback.
            MobileSettingsRow(
                icon = Icons.Default.VpnKey,
                title = "TMDB API Key",
                subtitle = "Can also be set via the xadarr-server web UI",
                actionText = if (uiState.tmdbApiKey.isBlank()) "Not set" else "Set",
                onClick = onShowTmdbApiKeyDialog
            )
            MobileSettingsRow(
                icon = Icons.Default.VpnKey,
                title = "Trakt Client ID",
                subtitle = "Can also be set via the xadarr-server web UI",
                actionText = if (uiState.traktClientId.isBlank()) "Not set" else "Set",
                onClick = onShowTraktClientIdDialog
            )
            MobileSettingsRow(
                icon = Icons.Default.VpnKey,
                title = "Trakt Client Secret",
                subtitle = "Can also be set via the xadarr-server web UI",
                actionText = if (uiState.traktClientSecret.isBlank()) "Not set" else "Set",
                onClick = onShowTraktClientSecretDialog
            )
            // A tap always calls checkForAppUpdates with both force and showNoUpdateMessage set to
            // true. The label changes only when updateStatus is the UpdateAvailable case.
            MobileSettingsRow(
                icon = Icons.Default.SystemUpdate,
                title = stringResource(R.string.app_version),
                subtitle = "V2.8-debug",
                actionText = if (uiState.updateStatus is UpdateStatus.UpdateAvailable) "Update Available" else "Check Updates",
                onClick = { viewModel.checkForAppUpdates(showNoUpdateMessage = true, force = true) }
            )
      }
    }
}
