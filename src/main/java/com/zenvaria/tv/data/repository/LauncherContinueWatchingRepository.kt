/*
 * Connects the app's continue-watching list to the Android TV launcher's Watch Next row. The
 * repository fetches items from TraktRepository, clears the app's Watch Next rows and inserts one
 * row per item. Each row carries an intent URI built from a LauncherContinueWatchingRequest. When
 * the launcher starts that intent, fromIntent reads the same extras back, so the extra keys and
 * value rules on both sides must stay in step.
 */
package com.zenvaria.tv.data.repository

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.data.model.MediaType
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An item that the system launcher's continue-watching row asked the app to open. */
data class LauncherContinueWatchingRequest(
    val mediaType: MediaType,
    val tmdbId: Int,
    val season: Int? = null,
    val episode: Int? = null,
) {
    /** The intent the launcher entry starts: MainActivity with this request as extras. */
    fun toIntent(context: Context): Intent = Intent(context, MainActivity::class.java)
        .putExtra(EXTRA_MEDIA_TYPE, mediaType.name)
        .putExtra(EXTRA_TMDB_ID, tmdbId)
        .apply {
            // Season and episode go in only as a pair, so a request with just one of them yields
            // an intent that fromIntent reads with both null.
            if (season != null && episode != null) {
                putExtra(EXTRA_SEASON, season)
                putExtra(EXTRA_EPISODE, episode)
            }
        }

    companion object {
        private const val EXTRA_MEDIA_TYPE = "launcher_cw_media_type"
        private const val EXTRA_TMDB_ID = "launcher_cw_tmdb_id"
        private const val EXTRA_SEASON = "launcher_cw_season"
        private const val EXTRA_EPISODE = "launcher_cw_episode"

        /** The request an intent carries, or null for any other start. */
        fun fromIntent(intent: Intent?): LauncherContinueWatchingRequest? {
            // An intent without a media type extra, or whose value names no MediaType entry, is
            // treated as an ordinary start.
            val type = intent?.getStringExtra(EXTRA_MEDIA_TYPE)?.let { name -> MediaType.entries.firstOrNull { it.name == name } } ?: return null
            // The -1 default and the positive check reject a missing or zero id, so an intent with
            // a type but no id also yields null.
            val id = intent.getIntExtra(EXTRA_TMDB_ID, -1).takeIf { it > 0 } ?: return null
            // Zero is kept, so season 0 survives the round trip, while -1 marks a missing extra
            // and becomes null.
            val season = intent.getIntExtra(EXTRA_SEASON, -1).takeIf { it >= 0 }
            val episode = intent.getIntExtra(EXTRA_EPISODE, -1).takeIf { it >= 0 }
            return LauncherContinueWatchingRequest(type, id, season, episode)
        }
    }
}

/**
 * Feeds the system launcher's continue-watching row ("Watch Next") for the active profile: each
 * refresh replaces the app's entries with the profile's continue-watching items.
 */
@Singleton
class LauncherContinueWatchingRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val traktRepository: TraktRepository,
) {
    /** Replaces the app's Watch Next entries; returns how many were written. */
    suspend fun refreshForCurrentProfile(): Int {
        // If the remote fetch throws, the local list is used instead, and take caps both sources
        // at MAX_ENTRIES because the local call is given no limit.
        val items = runCatching { traktRepository.getContinueWatching(MAX_ENTRIES) }
            .getOrElse { traktRepository.getLocalContinueWatching() }
            .take(MAX_ENTRIES)
        // Content provider calls block, so they run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // The provider lets a package delete only its own entries.
            resolver.delete(TvContract.WatchNextPrograms.CONTENT_URI, null, null)
            // Rows whose insert returns a null URI are left out of the count, so the result can be
            // smaller than items.size.
            items.count { item -> resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values(item)) != null }
        }
    }

    private fun values(item: ContinueWatchingItem) = ContentValues().apply {
        val isTv = item.mediaType == MediaType.TV
        // Any media type other than MediaType.TV is written as a movie.
        put(TvContract.WatchNextPrograms.COLUMN_TYPE, if (isTv) TvContract.WatchNextPrograms.TYPE_TV_EPISODE else TvContract.WatchNextPrograms.TYPE_MOVIE)
        put(
            TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
            if (item.resumePositionSeconds > 0) TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE else TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
        )
        put(TvContract.WatchNextPrograms.COLUMN_TITLE, item.title)
        item.episodeTitle?.let { put(TvContract.WatchNextPrograms.COLUMN_EPISODE_TITLE, it) }
        item.season?.let { put(TvContract.WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, it.toString()) }
        item.episode?.let { put(TvContract.WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, it.toString()) }
        put(TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, item.overview)
        (item.backdropPath ?: item.posterPath)?.let { put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, it) }
        // Seconds become milliseconds, so 754 seconds gives 754000.
        put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, (item.resumePositionSeconds * 1000).toInt())
        put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, (item.durationSeconds * 1000).toInt())
        put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, item.updatedAtMs)
        put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, item.key())
        val request = LauncherContinueWatchingRequest(item.mediaType, item.id, item.season, item.episode)
        // The intent is serialized as an intent-scheme URI, which the launcher turns back into an
        // intent that starts MainActivity with the request extras.
        put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, request.toIntent(context).toUri(Intent.URI_INTENT_SCHEME))
    }

    private companion object {
        const val MAX_ENTRIES = 20
    }
}
