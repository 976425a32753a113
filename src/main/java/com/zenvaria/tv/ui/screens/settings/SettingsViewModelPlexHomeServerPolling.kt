/*
 * Polls a Plex PIN login session at a fixed interval until it returns a token, then uses that
 * token to connect the chosen home server, and reports each stage through the settings UI state.
 * Poll errors do not stop the loop, but the first failed connect attempt ends the function at
 * once. On success it syncs catalogs, publishes the current connection list, clears the pending
 * server URL and name, and forces a cloud sync. If the deadline passes first, it shows the last
 * poll error or an expiry message.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.repository.HomeServerConnection
import com.zenvaria.tv.data.repository.PlexPinAuthSession
import kotlinx.coroutines.delay
import com.zenvaria.tv.ui.components.ToastType
import kotlinx.coroutines.flow.update

internal suspend fun SettingsViewModel.pollPlexHomeServer(session: PlexPinAuthSession, serverUrl: String) {
    // expiresIn is clamped to 60–900 seconds, so 1800 gives a 15-minute deadline and 10 gives one
    // minute.
    val deadline = System.currentTimeMillis() + (session.expiresIn.coerceIn(60, 900) * 1000L)
    var connection: HomeServerConnection? = null
    var lastFailure: String? = null

    // Poll until the PIN is claimed and the server connects, or the session expires.
    while (connection == null && System.currentTimeMillis() < deadline) {
        // The wait comes before each poll, so with an interval of 5 the first request is sent 5
        // seconds after the start.
        delay(session.interval.coerceIn(2, 15) * 1000L)
        val polled = homeServerRepository.pollPlexPinAuth(session.id)
        // Only the message of a failed poll is kept, for the timeout error.
        polled.exceptionOrNull()?.let { lastFailure = it.message }
        val token = polled.getOrNull()
        // A null or blank token means the PIN is not claimed yet.
        if (token.isNullOrBlank()) continue

        _uiState.update { it.copy(
            isConnectingHomeServer = true,
            plexHomeServerToast = "Connecting server...",
            plexHomeServerToastType = ToastType.INFO,
        ) }
        // The return in onFailure exits the whole function.
        homeServerRepository.connectPlexAccount(token, serverUrl, plexHomeServerDisplayName.orEmpty()).fold(
            onSuccess = {
                connection = it
            },
            onFailure = { error ->
                plexHomeServerUrl = null
                plexHomeServerDisplayName = null
                _uiState.update { it.copy(
                    isConnectingHomeServer = false,
                    plexHomeServerError = error.message ?: "Server connection failed",
                    plexHomeServerUrl = null,
                    showPlexHomeServerPin = false,
                    plexHomeServerToast = error.message ?: "Server connection failed",
                    plexHomeServerToastType = ToastType.ERROR,
                ) }
                return
            },
        )
    }

    val connectedServer = connection
    if (connectedServer != null) {
        syncHomeServerCatalogsFromConnections()
        val connections = homeServerRepository.currentConnections()
        plexHomeServerUrl = null
        plexHomeServerDisplayName = null
        _uiState.update { it.copy(
            plexHomeServerConnected = connectedServer,
            connectedHomeServers = connections,
            isConnectingHomeServer = false,
            plexHomeServerError = null,
            plexHomeServerUrl = null,
            showPlexHomeServerPin = false,
            plexHomeServerToast = "Server connected",
            plexHomeServerToastType = ToastType.SUCCESS,
        ) }
        // The cloud sync runs only after the new connection is in the UI state.
        syncLocalStateToCloud(force = true)
        return
    }
    plexHomeServerUrl = null
    plexHomeServerDisplayName = null
    _uiState.update { it.copy(
        isConnectingHomeServer = false,
        plexHomeServerError = lastFailure ?: "Activation code expired",
        plexHomeServerUrl = null,
        showPlexHomeServerPin = false,
        plexHomeServerToast = lastFailure ?: "Activation code expired",
        plexHomeServerToastType = ToastType.ERROR,
    ) }
}
