package com.zenvaria.tv.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import androidx.datastore.preferences.core.edit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/** The active profile's watchlist, stored on the device under the profile's settings prefix, newest first. */
@Singleton
class WatchlistRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val profileManager: ProfileManager,
) {
    private val _watchlistItems = MutableStateFlow<List<MediaItem>>(emptyList())
    val watchlistItems: StateFlow<List<MediaItem>> = _watchlistItems.asStateFlow()
    private val listType = object : TypeToken<List<MediaItem>>() {}.type

    fun clearWatchlistCache() {
        _watchlistItems.value = emptyList()
    }

    /** Reads the active profile's stored watchlist into [watchlistItems]. */
    suspend fun loadWatchlist(): List<MediaItem> {
        val json = context.settingsDataStore.data.first()[profileManager.profileStringKey(LOCAL_WATCHLIST)]
        val items: List<MediaItem> = json?.let { runCatching { Gson().fromJson<List<MediaItem>>(it, listType) }.getOrNull() }.orEmpty()
        _watchlistItems.value = items
        return items
    }

    /** Puts the title first on the watchlist; a title already there moves to the front. */
    suspend fun addToWatchlist(item: MediaItem) {
        val current = loadWatchlist().filterNot { it.id == item.id && it.mediaType == item.mediaType }
        store(listOf(item.copy(addedAt = System.currentTimeMillis(), progress = 0, showPlaybackProgress = false)) + current)
    }

    suspend fun removeFromWatchlist(tmdbId: Int, mediaType: MediaType) {
        store(loadWatchlist().filterNot { it.id == tmdbId && it.mediaType == mediaType })
    }

    fun isInWatchlist(tmdbId: Int, mediaType: MediaType): Boolean =
        _watchlistItems.value.any { it.id == tmdbId && it.mediaType == mediaType }

    private suspend fun store(items: List<MediaItem>) {
        context.settingsDataStore.edit { it[profileManager.profileStringKey(LOCAL_WATCHLIST)] = Gson().toJson(items) }
        _watchlistItems.value = items
    }

    private companion object {
        const val LOCAL_WATCHLIST = "local_watchlist"
    }
}
