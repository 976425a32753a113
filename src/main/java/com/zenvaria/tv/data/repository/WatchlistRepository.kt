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
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray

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
        val items = decode(json)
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

    /** Bounds how many synced entries are turned into cards at once. */
    internal val tmdbSemaphore = Semaphore(4)

    /** The card of a synced entry (cloud payload or sync server): its title, poster and time added. */
    fun enrichWatchlistItem(item: LocalWatchlistItem): MediaItem? =
        MediaItem(item.tmdbId, item.title, item.mediaType, image = item.posterPath.orEmpty(), addedAt = item.addedAt)

    /** The profile's stored watchlist as the cloud payload carries it; sourceOrder is the list position. */
    suspend fun cloudItems(profileId: String): List<LocalWatchlistItem> =
        decode(context.settingsDataStore.data.first()[profileManager.profileStringKeyFor(profileId, LOCAL_WATCHLIST)])
            .mapIndexed { index, it -> LocalWatchlistItem(it.id, it.mediaType, it.title, it.image.ifBlank { null }, it.addedAt, index) }

    /** Replaces the profile's watchlist with the cloud's entries, in their list order (ties newest first). */
    suspend fun restoreFromCloud(profileId: String, items: List<LocalWatchlistItem>) {
        val ordered = items.sortedWith(LocalWatchlistItemAddedAtDescendingComparator(LocalWatchlistItemSourceOrderComparator()))
        val cards = coroutineScope { WatchlistRepositoryEnrichedItems(ordered, this@WatchlistRepository)(this) }
        context.settingsDataStore.edit { it[profileManager.profileStringKeyFor(profileId, LOCAL_WATCHLIST)] = Gson().toJson(cards) }
        if (profileId == profileManager.getProfileId()) _watchlistItems.value = cards
    }

    /** Adds the sync server's watchlist entries that the active profile's list lacks, after its own. */
    suspend fun syncFromSyncServer() {
        val syncUrl = syncServerUrl().ifBlank { return }
        val body = runCatching {
            withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url("$syncUrl/api/media/watchlist").get().build()).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.string() else null
                }
            }
        }.getOrNull() ?: return
        val remote = runCatching { JSONArray(body) }.getOrNull() ?: return
        val current = loadWatchlist()
        val missing = (0 until remote.length()).map { remote.getJSONObject(it) }.mapIndexed { index, entry ->
            val type = if (entry.optString("mediaType") == "movie") MediaType.MOVIE else MediaType.TV
            LocalWatchlistItem(entry.optInt("id"), type, entry.optString("title"), entry.optString("posterPath").ifBlank { null }, null, index)
        }.filter { entry -> current.none { it.id == entry.tmdbId && it.mediaType == entry.mediaType } }
        if (missing.isEmpty()) return
        store(current + coroutineScope { WatchlistRepositoryEnrichedItems(missing, this@WatchlistRepository)(this) })
    }

    private fun decode(json: String?): List<MediaItem> =
        json?.let { runCatching { Gson().fromJson<List<MediaItem>>(it, listType) }.getOrNull() }.orEmpty()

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
