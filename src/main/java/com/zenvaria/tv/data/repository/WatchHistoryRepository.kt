package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.api.WatchHistoryRecord
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

/** Watch history and playback progress of the active profile, stored on the device under the profile's prefix. */
@Singleton
class WatchHistoryRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val profileManager: ProfileManager,
) {
    internal val progressCache = mutableMapOf<String, Float>()
    private val _progressUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits after each change of the stored progress. */
    val progressUpdates: SharedFlow<Unit> = _progressUpdates.asSharedFlow()
    private val listType = object : TypeToken<List<WatchHistoryRecord>>() {}.type

    fun clearProfileCaches() {
        synchronized(progressCache) { progressCache.clear() }
    }

    /** Titles started and not finished (progress under 95 %), most recently watched first. */
    suspend fun getContinueWatching(): List<WatchHistoryRecord> =
        records().filter { it.progress > 0f && it.progress < FINISHED }
            .sortedByDescending { it.updated_at ?: it.paused_at ?: "" }

    /** Stores the progress of a title (or an episode), replacing its earlier record. */
    suspend fun saveProgress(record: WatchHistoryRecord) {
        val stamped = record.copy(updated_at = record.updated_at ?: Instant.now().toString())
        synchronized(progressCache) { progressCache[key(stamped.media_type, stamped.show_tmdb_id)] = stamped.progress }
        store(records().filterNot { it.media_type == record.media_type && it.show_tmdb_id == record.show_tmdb_id } + stamped)
    }

    /** Watched is complete progress; unwatched drops the record. */
    suspend fun setWatched(mediaType: MediaType, tmdbId: Int, watched: Boolean) {
        if (!watched) return removeProgress(mediaType, tmdbId)
        val type = typeName(mediaType)
        val old = records().firstOrNull { it.media_type == type && it.show_tmdb_id == tmdbId }
        saveProgress((old ?: WatchHistoryRecord(user_id = profileManager.getProfileIdSync(), media_type = type, show_tmdb_id = tmdbId))
            .copy(progress = 1f, updated_at = null))
    }

    suspend fun removeProgress(mediaType: MediaType, tmdbId: Int) {
        val type = typeName(mediaType)
        synchronized(progressCache) { progressCache.remove(key(type, tmdbId)) }
        store(records().filterNot { it.media_type == type && it.show_tmdb_id == tmdbId })
    }

    private suspend fun records(): List<WatchHistoryRecord> {
        val json = context.settingsDataStore.data.first()[profileManager.profileStringKey(LOCAL_HISTORY)]
        return json?.let { runCatching { Gson().fromJson<List<WatchHistoryRecord>>(it, listType) }.getOrNull() }.orEmpty()
    }

    private suspend fun store(records: List<WatchHistoryRecord>) {
        context.settingsDataStore.edit { it[profileManager.profileStringKey(LOCAL_HISTORY)] = Gson().toJson(records) }
        _progressUpdates.emit(Unit)
    }

    private fun key(type: String, id: Int) = "$type:$id"
    private fun typeName(mediaType: MediaType) = if (mediaType == MediaType.TV) "tv" else "movie"

    private companion object {
        const val LOCAL_HISTORY = "local_watch_history"
        const val FINISHED = 0.95f
    }
}
