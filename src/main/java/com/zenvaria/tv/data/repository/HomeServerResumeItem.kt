/*
 * Holds one resumable item from a home server: its ids, title, playback position and duration in
 * milliseconds, and the server and connection it belongs to.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType

data class HomeServerResumeItem(
    val serverItemId: String,
    val tmdbId: Int,
    val title: String,
    val mediaType: MediaType,
    val progress: Int,
    val resumePositionMs: Long,
    val durationMs: Long,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeTitle: String? = null,
    val imageUrl: String,
    val serverName: String,
    val connectionId: String,
)
