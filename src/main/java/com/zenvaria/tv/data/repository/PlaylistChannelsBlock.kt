/*
 * Fetches one playlist's channels with retries, then returns a copy of each channel whose id is
 * prefixed by that playlist's id.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvChannel

/** fetchFreshChannelsForStartup — per-playlist fetch + playlist-prefixed channel copies. */
internal class PlaylistChannelsBlock(
    private val repository: IptvRepository,
    private val playlist: IptvPlaylistEntry
) {
    suspend fun run(): List<IptvChannel> {
        // Progress updates are dropped through an empty callback.
        val channels = repository.fetchChannelsForPlaylistWithRetries(
            playlist = playlist,
            onProgress = {}
        )
        // Example: playlist "p1" and channel "42" give id "p1:42". The group stays unchanged.
        return channels.map { channel ->
            channel.copy(id = "${playlist.id}:${channel.id}", group = channel.group)
        }
    }
}
