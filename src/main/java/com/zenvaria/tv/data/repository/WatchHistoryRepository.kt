package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchHistoryRecord
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

/**
 * Watch history and playback progress of the active profile, kept in the cloud account's
 * watch_history table (through [TraktSyncService]), which a Trakt sync fills and cleans too.
 */
@Singleton
class WatchHistoryRepository @Inject constructor(
    private val traktSyncService: TraktSyncService,
) {
    internal val progressCache = mutableMapOf<String, Float>()
    @Volatile private var lastTraktSyncMs = 0L
    private val _progressUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** The state of the Trakt watched-state sync. */
    val syncStatus: StateFlow<SyncStatus> get() = traktSyncService.syncState

    private val _watchedMovieIds = MutableStateFlow<Set<Int>>(emptySet())

    /** TMDB ids of the profile's watched movies, read with continue watching. */
    val watchedMovieIds: StateFlow<Set<Int>> = _watchedMovieIds.asStateFlow()

    /** Emits after each change of the stored progress. */
    val progressUpdates: SharedFlow<Unit> = _progressUpdates.asSharedFlow()

    /**
     * The profile's playback rows, newest first; empty when not signed in. A Trakt sync runs first
     * when Trakt is connected and the last one is older than 15 minutes.
     */
    suspend fun getContinueWatching(): List<WatchHistoryRecord> {
        val now = System.currentTimeMillis()
        if (now - lastTraktSyncMs >= TRAKT_SYNC_INTERVAL_MS) {
            lastTraktSyncMs = now
            traktSyncService.syncWatchedState()
        }
        runCatching { traktSyncService.getWatchedMovieIds() }.onSuccess { _watchedMovieIds.value = it }
        return runCatching { traktSyncService.getWatchHistory() }.getOrDefault(emptyList()).also { rows ->
            synchronized(progressCache) {
                rows.forEach { progressCache["${it.media_type}:${it.show_tmdb_id}:${it.season}:${it.episode}"] = it.progress }
            }
        }
    }

    /** Stores the playback position of a title (progress is a 0-1 fraction, times in seconds). */
    suspend fun saveProgress(
        mediaType: MediaType,
        mediaId: Int,
        title: String,
        posterPath: String?,
        backdropPath: String?,
        seasonNumber: Int?,
        episodeNumber: Int?,
        episodeTitle: String?,
        progress: Float,
        duration: Long,
        position: Long,
        streamKey: String? = null,
        streamAddonId: String? = null,
        streamTitle: String? = null
    ) {
        val type = if (mediaType == MediaType.TV) "tv" else "movie"
        synchronized(progressCache) { progressCache["$type:$mediaId:$seasonNumber:$episodeNumber"] = progress }
        traktSyncService.saveWatchHistory(
            WatchHistoryRecord(
                user_id = "", media_type = type, show_tmdb_id = mediaId, season = seasonNumber, episode = episodeNumber,
                progress = progress, position_seconds = position, duration_seconds = duration,
                updated_at = java.time.Instant.now().toString(), source = "app"
            )
        )
        _progressUpdates.emit(Unit)
    }

    /** Deletes the title's (or episode's) playback row. */
    suspend fun removeFromHistory(tmdbId: Int, season: Int?, episode: Int?) {
        synchronized(progressCache) { progressCache.keys.removeAll { it.contains(":$tmdbId:$season:$episode") } }
        traktSyncService.removeWatchHistory(tmdbId, season, episode)
        _progressUpdates.emit(Unit)
    }

    /**
     * A movie is marked in the cloud account's watched movies (its playback row goes; nothing changes
     * when not signed in); for a series, watched is complete progress and unwatched drops its
     * playback row.
     */
    suspend fun setWatched(mediaType: MediaType, tmdbId: Int, watched: Boolean) {
        if (mediaType == MediaType.MOVIE) {
            runCatching { if (watched) traktSyncService.markMovieWatched(tmdbId) else traktSyncService.markMovieUnwatched(tmdbId) }
                .onFailure { return }
            _watchedMovieIds.value = if (watched) _watchedMovieIds.value + tmdbId else _watchedMovieIds.value - tmdbId
            synchronized(progressCache) { progressCache.remove("movie:$tmdbId:null:null") }
            _progressUpdates.emit(Unit)
            return
        }
        if (!watched) return removeProgress(mediaType, tmdbId)
        saveProgress(mediaType, tmdbId, "", null, null, null, null, null, 1f, 0L, 0L)
    }

    /** Whether a card counts as watched: its own flag, or a movie among [watchedMovieIds]. */
    fun isWatched(item: MediaItem, watchedMovieIds: Set<Int> = this.watchedMovieIds.value): Boolean =
        item.isWatched || item.mediaType == MediaType.MOVIE && item.id in watchedMovieIds

    /** Marks a title watched, or unwatched when it counts as watched. */
    suspend fun toggleWatched(item: MediaItem) = setWatched(item.mediaType, item.id, !isWatched(item))

    suspend fun removeProgress(mediaType: MediaType, tmdbId: Int) = removeFromHistory(tmdbId, null, null)

    fun clearProfileCaches() {
        synchronized(progressCache) { progressCache.clear() }
        _watchedMovieIds.value = emptySet()
        lastTraktSyncMs = 0L
    }

    private companion object {
        const val TRAKT_SYNC_INTERVAL_MS = 15 * 60 * 1000L
    }
}
