/*
 * Loads every active playlist concurrently, prefixes each channel id with its playlist id, and
 * returns all channels in playlist order once every fetch has finished. As each non-empty playlist
 * completes, its channels join a shared list, and a snapshot of everything gathered so far goes to
 * onChannelsReady, so partial results can appear early.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvChannel
import java.util.Collections
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun IptvRepository.loadChannels(
    activePlaylists: List<IptvPlaylistEntry>,
    onProgress: (IptvLoadProgress) -> Unit,
    onChannelsReady: suspend (List<IptvChannel>) -> Unit
): List<IptvChannel> = coroutineScope {
    // Synchronized because all async tasks append to it; its order follows completion order, not
    // playlist order.
    val aggregatedChannels = Collections.synchronizedList(mutableListOf<IptvChannel>())
    activePlaylists
        .map { playlist ->
            async {
                // For example, channel "5" from playlist "a" becomes "a:5", so ids stay unique
                // across playlists.
                val playlistChannels = fetchChannelsForPlaylistWithRetries(playlist, onProgress)
                    .map { channel ->
                        // Prefix channel ids with the playlist id.
                        channel.copy(
                            id = "${playlist.id}:${channel.id}",
                            group = channel.group
                        )
                    }
                if (playlistChannels.isNotEmpty()) {
                    aggregatedChannels.addAll(playlistChannels)
                    try {
                        // The copy gives the callback a stable snapshot; a throwing callback does
                        // not fail this playlist's load.
                        onChannelsReady(aggregatedChannels.toList())
                    } catch (t: Throwable) {
                        // Callback failures are ignored
                    }
                }
                // Returning per-playlist results lets awaitAll().flatten() keep playlist order,
                // whatever the finish times.
                playlistChannels
            }
        }
        .awaitAll()
        .flatten()
}
