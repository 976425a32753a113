/*
 * Writes the TV session state to preferences as JSON, or removes the stored entry when the state
 * equals a default instance.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeTvSessionState(repository: IptvRepository, state: IptvTvSessionState) {
    if (state == IptvTvSessionState()) {
        remove(repository.tvSessionKey())
    } else {
        // Trims the text fields and stores GUIDE when the focused zone is blank.
        this[repository.tvSessionKey()] = repository.gson.toJson(
            state.copy(
                lastChannelId = state.lastChannelId.trim(),
                lastGroupName = state.lastGroupName.trim(),
                lastFocusedZone = state.lastFocusedZone.trim().ifBlank { "GUIDE" }
            )
        )
    }
}
