/*
 * Called by episodeVodSourcesTimeout, which limits how long it may run; this layer turns lookup
 * exceptions into an empty result, so that caller only has to handle timeouts.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.util.AppLogger

/**
 * Resolve TV episode sources from IPTV VOD. Failures are logged and reported,
 * and yield an empty list.
 */
internal suspend fun StreamRepository.episodeVodSourcesBlock(
    title: String,
    season: Int,
    episode: Int,
    imdbId: String?,
    tmdbId: Int?,
): List<StreamSource> {
    return runCatching {
        // Any exception thrown by the IPTV lookup is captured by runCatching.
        iptvRepository.findEpisodeVodSources(title, season, episode, imdbId, tmdbId, true)
    }
        .onFailure { e ->
            System.err.println("[VOD] resolveEpisodeVodSources failed: ${e.message}")
            // The tags record only whether season and episode are positive, not their values or
            // the title.
            AppLogger.recordException(
                e,
                mapOf(
                    "error_area" to "StreamRepository",
                    "source_phase" to "episode_vod_resolution",
                    "season_set" to (season > 0).toString(),
                    "episode_set" to (episode > 0).toString(),
                )
            )
        }
        .getOrDefault(emptyList())
}
