/*
 * Writes one profile's cloud state into preferences under keys built from the profile id. Unlike
 * the single-config import, blank URLs and empty hidden groups, group order or playlists leave any
 * stored value untouched instead of removing it, while the favorite lists are always overwritten
 * after de-duplication, even when empty.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun IptvRepository.importCloudConfigForProfilePrefs(
    prefs: MutablePreferences,
    normalizedM3u: String,
    normalizedEpg: String,
    safeProfileId: String,
    state: IptvCloudProfileState,
    normalizedPlaylists: List<IptvPlaylistEntry>
) {
    if (normalizedM3u.isNotBlank()) {
        prefs[m3uUrlKeyFor(safeProfileId)] = encryptConfigValue(normalizedM3u)
    }
    if (normalizedEpg.isNotBlank()) {
        prefs[epgUrlKeyFor(safeProfileId)] = encryptConfigValue(normalizedEpg)
    }
    prefs[favoriteGroupsKeyFor(safeProfileId)] = gson.toJson(state.favoriteGroups.distinct())
    prefs[favoriteChannelsKeyFor(safeProfileId)] = gson.toJson(state.favoriteChannels.distinct())
    if (state.hiddenGroups.isNotEmpty()) {
        prefs[hiddenGroupsKeyFor(safeProfileId)] = gson.toJson(state.hiddenGroups.distinct())
    }
    if (state.groupOrder.isNotEmpty()) {
        prefs[groupOrderKeyFor(safeProfileId)] = gson.toJson(state.groupOrder.distinct())
    }
    if (normalizedPlaylists.isNotEmpty()) {
        prefs[playlistsKeyFor(safeProfileId)] = gson.toJson(normalizedPlaylists)
    }
    // A session equal to a default instance counts as absent and its key is removed; otherwise the
    // ids are trimmed and a blank focus zone falls back to GUIDE.
    if (state.tvSession != IptvTvSessionState()) {
        prefs[tvSessionKeyFor(safeProfileId)] = gson.toJson(
            state.tvSession.copy(
                lastChannelId = state.tvSession.lastChannelId.trim(),
                lastGroupName = state.tvSession.lastGroupName.trim(),
                lastFocusedZone = state.tvSession.lastFocusedZone
                    .trim()
                    .ifBlank { "GUIDE" }
            )
        )
    } else {
        prefs.remove(tvSessionKeyFor(safeProfileId))
    }
}
