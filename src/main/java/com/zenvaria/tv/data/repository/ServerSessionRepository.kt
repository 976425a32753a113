/*
 * Translates start, progress and stop of a home-server stream into timeline reports to
 * HomeServerRepository. Each report carries the item id, plus position and duration in
 * milliseconds. The state is "playing" on start, "paused" or "playing" on progress depending on
 * isPaused, and "stopped" on stop.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import javax.inject.Inject
import javax.inject.Singleton

/** Playback sessions of home-server streams (those with a server item id), reported to their server. */
@Singleton
class ServerSessionRepository @Inject constructor(
    private val homeServerRepository: HomeServerRepository,
) {
    suspend fun reportStart(itemId: String, mediaType: MediaType, positionMs: Long, durationMs: Long) =
        homeServerRepository.reportTimeline(itemId, "playing", positionMs, durationMs)

    suspend fun reportProgress(itemId: String, mediaType: MediaType, positionMs: Long, durationMs: Long, isPaused: Boolean) =
        homeServerRepository.reportTimeline(itemId, if (isPaused) "paused" else "playing", positionMs, durationMs)

    suspend fun reportStop(itemId: String, mediaType: MediaType, positionMs: Long, durationMs: Long) =
        homeServerRepository.reportTimeline(itemId, "stopped", positionMs, durationMs)
}
