package com.zenvaria.tv.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.network.OkHttpProvider
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
    val progressWebhookRepository: ProgressWebhookRepository = ProgressWebhookRepository(context, OkHttpProvider.client),
    private val client: OkHttpClient = OkHttpProvider.client,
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

    /**
     * Puts the title first on the watchlist (a title already there moves to the front), then fires the
     * watchlist.add webhook and tells the sync server (when one is set). [item] gives the stored card;
     * without it the cached title or a bare entry is stored.
     */
    suspend fun addToWatchlist(mediaType: MediaType, tmdbId: Int, item: MediaItem?) {
        val current = loadWatchlist()
        val base = item ?: current.firstOrNull { it.id == tmdbId && it.mediaType == mediaType } ?: MediaItem(tmdbId, "", mediaType)
        val added = base.copy(id = tmdbId, mediaType = mediaType, addedAt = System.currentTimeMillis(), progress = 0, showPlaybackProgress = false)
        store(listOf(added) + current.filterNot { it.id == tmdbId && it.mediaType == mediaType })
        val localItem = LocalWatchlistItem(tmdbId, mediaType, added.title, added.image.ifBlank { null }, added.addedAt)
        runCatching { WatchlistRepositoryAddToWatchlist(this, item, localItem, tmdbId, mediaType, typeStr(mediaType))() }
    }

    /** Drops the title from the watchlist, then fires the watchlist.remove webhook and tells the sync server. */
    suspend fun removeFromWatchlist(mediaType: MediaType, tmdbId: Int) {
        val current = loadWatchlist()
        val removed = current.firstOrNull { it.id == tmdbId && it.mediaType == mediaType }
        store(current.filterNot { it.id == tmdbId && it.mediaType == mediaType })
        runCatching { WatchlistRepositoryRemoveFromWatchlist(this, removed?.title.orEmpty(), tmdbId, mediaType, typeStr(mediaType))() }
    }

    /** Whether the title is on the stored watchlist. */
    suspend fun isInWatchlistStored(mediaType: MediaType, tmdbId: Int): Boolean =
        loadWatchlist().any { it.id == tmdbId && it.mediaType == mediaType }

    /** The sync server's base URL from the settings, "" when none is set. */
    suspend fun syncServerUrl(): String =
        context.settingsDataStore.data.first()[SYNC_SERVER_URL_KEY]?.trim()?.trimEnd('/').orEmpty()

    suspend fun notifySyncServer(method: String, url: String, body: String? = null) = withContext(Dispatchers.IO) {
        val requestBody = body?.toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url(url).method(method, requestBody).build()).execute().close()
    }

    private fun typeStr(mediaType: MediaType) = if (mediaType == MediaType.MOVIE) "movie" else "tv"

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

/** A watchlist entry as the sync server and the webhooks are told of it. */
data class LocalWatchlistItem(
    val tmdbId: Int,
    val mediaType: MediaType,
    val title: String,
    val posterPath: String?,
    val addedAt: Long?,
    val sourceOrder: Int? = null,
)
