package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.AppLogger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Playback sessions of home-server streams (those with a server item id). No home-server
 * connection class exists in this build, so a report is only logged.
 */
@Singleton
class ServerSessionRepository @Inject constructor() {
    suspend fun reportStart(itemId: String, mediaType: MediaType, positionMs: Long, durationMs: Long) =
        AppLogger.breadcrumb("HomeServer", "session_start item=$itemId type=$mediaType pos=$positionMs", "info")

    suspend fun reportProgress(itemId: String, mediaType: MediaType, positionMs: Long, durationMs: Long, isPaused: Boolean) =
        AppLogger.breadcrumb("HomeServer", "session_progress item=$itemId pos=$positionMs paused=$isPaused", "info")

    suspend fun reportStop(itemId: String, mediaType: MediaType, positionMs: Long, durationMs: Long) =
        AppLogger.breadcrumb("HomeServer", "session_stop item=$itemId pos=$positionMs", "info")
}
