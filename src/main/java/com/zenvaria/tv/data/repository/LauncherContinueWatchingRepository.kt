package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import android.content.ContentValues
import android.content.Context
import android.media.tv.TvContract
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** An item that the system launcher's continue-watching row asked the app to open. */
data class LauncherContinueWatchingRequest(
    val mediaType: MediaType,
    val tmdbId: Int,
    val season: Int? = null,
    val episode: Int? = null,
)

/** Feeds the system launcher's continue-watching row for the active profile. */
@Singleton
class LauncherContinueWatchingRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val watchHistoryRepository: WatchHistoryRepository,
    private val mediaRepository: MediaRepository,
) {
    /**
     * Rewrites this app's entries of the launcher's "Watch Next" row from the active profile's
     * continue watching (the launcher reads them from TvContract; a device without it throws).
     */
    suspend fun refreshForCurrentProfile() {
        val resolver = context.contentResolver
        resolver.delete(TvContract.WatchNextPrograms.CONTENT_URI, null, null)
        watchHistoryRepository.getContinueWatching().forEach { record ->
            val isTv = record.media_type == "tv"
            val item = if (isTv) mediaRepository.getTvDetails(record.show_tmdb_id) else mediaRepository.getMovieDetails(record.show_tmdb_id)
            val values = ContentValues().apply {
                put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                put(TvContract.WatchNextPrograms.COLUMN_TYPE, if (isTv) TvContract.PreviewPrograms.TYPE_TV_EPISODE else TvContract.PreviewPrograms.TYPE_MOVIE)
                put(TvContract.WatchNextPrograms.COLUMN_TITLE, item.title)
                put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, item.backdrop ?: item.image)
                put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, "${record.media_type}:${record.show_tmdb_id}")
                put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, (record.position_seconds * 1000).toInt())
                put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, (record.duration_seconds * 1000).toInt())
                put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis())
            }
            resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values)
        }
    }
}
