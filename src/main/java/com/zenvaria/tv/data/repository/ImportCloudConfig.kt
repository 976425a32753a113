/*
 * Writes an imported cloud config into the preferences being edited: the M3U and EPG URLs are
 * stored encrypted, the M3U URL becomes a single playlist entry, and pinned groups and channels
 * are cleaned before saving. A blank value removes its key rather than storing an empty one, so
 * earlier settings do not survive the import.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun IptvRepository.importCloudConfigPrefs(
    prefs: MutablePreferences,
    m3uUrl: String,
    normalizedEpg: String,
    normalizedEpgUrls: List<String>,
    favoriteGroups: List<String>,
    favoriteChannels: List<String>
) {
    if (m3uUrl.isBlank()) {
        prefs.remove(m3uUrlKey())
    } else {
        prefs[m3uUrlKey()] = encryptConfigValue(m3uUrl)
    }
    if (normalizedEpg.isBlank()) {
        prefs.remove(epgUrlKey())
    } else {
        prefs[epgUrlKey()] = encryptConfigValue(normalizedEpg)
    }
    // A blank M3U URL still writes a playlist value, an empty JSON list, and the entry's main EPG
    // is the first normalized URL or empty.
    prefs[playlistsKey()] = gson.toJson(
        if (m3uUrl.isBlank()) {
            emptyList<IptvPlaylistEntry>()
        } else {
            listOf(
                IptvPlaylistEntry(
                    id = "list_1",
                    name = "List 1",
                    m3uUrl = m3uUrl,
                    epgUrl = normalizedEpgUrls.firstOrNull().orEmpty(),
                    epgUrls = normalizedEpgUrls
                )
            )
        }
    )
    // Trimming before distinct makes " News" and "News" collapse into one pinned entry.
    val pinnedGroups = favoriteGroups
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (pinnedGroups.isEmpty()) {
        prefs.remove(favoriteGroupsKey())
    } else {
        prefs[favoriteGroupsKey()] = gson.toJson(pinnedGroups)
    }
    val pinnedChannels = favoriteChannels
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (pinnedChannels.isEmpty()) {
        prefs.remove(favoriteChannelsKey())
    } else {
        prefs[favoriteChannelsKey()] = gson.toJson(pinnedChannels)
    }
}
