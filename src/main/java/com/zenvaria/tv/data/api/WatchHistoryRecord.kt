package com.zenvaria.tv.data.api

/**
 * Row of the watch_history table (playback progress). Property names are the column names, as the
 * continue-watching code reads them (updated_at, show_tmdb_id, ...). show_tmdb_id holds the movie
 * id for movie rows; season and episode are null there. progress is a 0-1 fraction.
 */
data class WatchHistoryRecord(
    val id: String? = null,
    val user_id: String,
    val profile_id: String? = null,
    val media_type: String,
    val show_tmdb_id: Int,
    val season: Int? = null,
    val episode: Int? = null,
    val progress: Float = 0f,
    val position_seconds: Long = 0L,
    val duration_seconds: Long = 0L,
    val paused_at: String? = null,
    val updated_at: String? = null,
    val source: String? = null
)
