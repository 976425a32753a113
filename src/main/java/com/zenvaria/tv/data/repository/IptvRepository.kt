/*
 * Loads the active profile's live TV channels from M3U playlists, Xtream accounts and a Stalker
 * portal, attaches now/next data parsed from XMLTV guides, and finds Xtream VOD copies of films
 * and episodes. Settings live in the settings DataStore under profile-scoped keys, and URLs are
 * stored AES-GCM encrypted under a key created once per install. loadSnapshot is the main path: it
 * reuses or refetches channels, updates group preferences inside one DataStore edit, then either
 * re-derives now/next from cachedPrograms or parses the guides again, and stores the result in
 * cachedSnapshot. Favourite and group toggles write DataStore and then patch the cached snapshot,
 * while config saves and cloud imports call invalidateCache so the next load goes to the network.
 * The in-memory caches are shared with the series resolver, which receives this repository.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.api.StalkerApi
import com.zenvaria.tv.data.model.IptvChannel
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.IptvProgram
import com.zenvaria.tv.data.model.IptvSnapshot
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import javax.xml.parsers.SAXParserFactory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Live TV channels and guide of the active profile's playlists. */
@Singleton
class IptvRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val profileManager: ProfileManager,
    private val okHttpClient: OkHttpClient
) {
    /**
     * Internal, so package code handed this repository decodes JSON with the same instance.
     */
    internal val gson = Gson()

    /**
     * Read and replaced from different coroutines without a lock; null makes loadSnapshot fetch
     * channels, and the toggle methods patch it only when it is non-null.
     */
    @Volatile
    internal var cachedSnapshot: IptvSnapshot? = null
    /**
     * Set only when loadGuide produced at least one channel's now/next; 0 means no guide, which
     * cachedEpgAgeMs reports as Long.MAX_VALUE.
     */
    @Volatile
    private var cachedEpgAtMs = 0L
    /** Every parsed programme (recent, running, upcoming) per channel id, for re-deriving now/next. */
    private val cachedPrograms = ConcurrentHashMap<String, List<IptvProgram>>()

    /**
     * Per-channel cap on upcoming programmes, exposed to package code.
     */
    internal val epgUpcomingProgramLimit = 12

    /** Xtream account derived from a get.php / player_api.php playlist URL. */
    data class XtreamCredentials(val baseUrl: String, val username: String, val password: String)

    /** A film's VOD sources as last resolved. */
    data class CachedIptvMovieSources(val sources: List<StreamSource>, val cachedAtMs: Long)

    /** One episode of an Xtream series (get_series_info); its file is series/<user>/<pass>/<id>.<ext>. */
    data class XtreamSeriesEpisode(val id: String, val season: Int, val episode: Int, val title: String, val containerExtension: String)

    /**
     * Keyed by "normalized title|year|tmdbId"; every access shown here holds the object's own
     * lock.
     */
    private val movieSourceMemory = IptvMovieSourceMemory()
    /** Each Xtream account's VOD (get_vod_streams) and series (get_series) lists, keyed by playlist id. */
    private val vodCatalogs = ConcurrentHashMap<String, List<JsonObject>>()
    /**
     * Cleared by invalidateCache; internal so package code holding the repository can reach it.
     */
    internal val seriesCatalogs = ConcurrentHashMap<String, List<JsonObject>>()
    /**
     * Locked on itself when cleared, like movieSourceMemory.
     */
    internal val seriesInfoMemory = SeriesInfoMemory()
    /**
     * Receives this repository while it is being constructed, so only the members declared above
     * are initialized at that moment.
     */
    internal val seriesResolver = XtreamSeriesResolver(this)

    /**
     * Drops every in-memory cache so the next snapshot, guide or VOD lookup goes back to the
     * network. The two memory objects are cleared under the same locks their readers take. Config
     * saves and cloud imports call this after writing.
     */
    fun invalidateCache() {
        cachedSnapshot = null
        cachedPrograms.clear()
        cachedEpgAtMs = 0L
        vodCatalogs.clear()
        seriesCatalogs.clear()
        synchronized(seriesInfoMemory) { seriesInfoMemory.clear() }
        synchronized(movieSourceMemory) { movieSourceMemory.clear() }
    }

    // ---- config storage (profile-scoped keys, URLs stored encrypted) ----

    internal fun m3uUrlKey() = profileManager.profileStringKey("iptv_m3u_url")
    internal fun epgUrlKey() = profileManager.profileStringKey("iptv_epg_url")
    internal fun playlistsKey() = profileManager.profileStringKey("iptv_playlists")
    internal fun stalkerUrlKey() = profileManager.profileStringKey("iptv_stalker_url")
    internal fun stalkerMacKey() = profileManager.profileStringKey("iptv_stalker_mac")
    internal fun favoriteGroupsKey() = profileManager.profileStringKey("iptv_favorite_groups")
    internal fun favoriteChannelsKey() = profileManager.profileStringKey("iptv_favorite_channels")
    internal fun hiddenGroupsKey() = profileManager.profileStringKey("iptv_hidden_groups")
    internal fun groupOrderKey() = profileManager.profileStringKey("iptv_group_order")
    /**
     * The known and new group lists are only read here; loadSnapshot takes the new groups for its
     * snapshot.
     */
    internal fun knownGroupsKey() = profileManager.profileStringKey("iptv_known_groups")
    internal fun newGroupsKey() = profileManager.profileStringKey("iptv_new_groups")
    internal fun tvSessionKey() = profileManager.profileStringKey("iptv_tv_session")

    /**
     * The anonymous TypeToken subclass keeps List<String> at runtime, so Gson builds a list of
     * strings rather than raw objects.
     */
    private val stringListType = object : TypeToken<List<String>>() {}.type

    /**
     * A missing key and unparsable JSON both give an empty list instead of an exception.
     */
    private fun decodeList(prefs: Preferences, key: Preferences.Key<String>): List<String> =
        prefs[key]?.let { runCatching { gson.fromJson<List<String>>(it, stringListType) }.getOrNull() }.orEmpty()

    internal fun decodeKnownGroups(prefs: Preferences): List<String> = decodeList(prefs, knownGroupsKey())
    internal fun decodeNewGroups(prefs: Preferences): List<String> = decodeList(prefs, newGroupsKey())

    /**
     * Generates 32 random bytes (an AES-256 key) on first use, stores them Base64 under "k" in a
     * private SharedPreferences file, and reads them back on later calls. If that file is cleared,
     * values encrypted earlier no longer decrypt and decryptConfigValue returns "" for them.
     */
    private fun configKey(): SecretKeySpec {
        val store = context.getSharedPreferences("iptv_config_key", Context.MODE_PRIVATE)
        val encoded = store.getString("k", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }
            .also { store.edit().putString("k", it).apply() }
        return SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES")
    }

    /** AES-GCM with a per-install key; the stored form is "enc1:" + Base64(iv + ciphertext). */
    internal fun encryptConfigValue(value: String): String {
        // A fresh 12-byte IV per call, so the same URL encrypted twice gives two different stored
        // strings that both decrypt.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, configKey(), GCMParameterSpec(128, iv))
        // doFinal appends the 16-byte tag of a 128-bit GCM tag, so a 20-byte URL becomes 12 + 20 +
        // 16 = 48 bytes before Base64.
        return "enc1:" + Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    /** Values stored before encryption (no prefix) are read as they are. */
    internal fun decryptConfigValue(stored: String?): String {
        // Null becomes "", and empty or unprefixed text is returned unchanged.
        if (stored.isNullOrEmpty() || !stored.startsWith("enc1:")) return stored.orEmpty()
        return runCatching {
            val bytes = Base64.decode(stored.removePrefix("enc1:"), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV and the rest is ciphertext plus tag. A wrong key, bad
            // Base64 or truncated data fails here, and the runCatching turns that into "".
            cipher.init(Cipher.DECRYPT_MODE, configKey(), GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12))
        }.getOrDefault("")
    }

    /**
     * Keeps the element type so Gson builds IptvPlaylistEntry objects, whose URL fields still hold
     * the stored encrypted form.
     */
    private val playlistListType = object : TypeToken<List<IptvPlaylistEntry>>() {}.type

    /**
     * Decrypts every URL field, including each playlist's guide list. Unreadable playlist JSON
     * counts as no playlists. The MAC is stored unencrypted by saveStalkerConfig, so it is read
     * without decryption. With no stored playlists but a stored single M3U URL, one entry "list_1"
     * is made from the M3U and EPG keys.
     */
    private fun readConfig(prefs: Preferences): IptvConfig {
        val m3u = decryptConfigValue(prefs[m3uUrlKey()])
        val epg = decryptConfigValue(prefs[epgUrlKey()])
        val playlists = prefs[playlistsKey()]
            ?.let { runCatching { gson.fromJson<List<IptvPlaylistEntry>>(it, playlistListType) }.getOrNull() }
            .orEmpty()
            .map { it.copy(m3uUrl = decryptConfigValue(it.m3uUrl), epgUrl = decryptConfigValue(it.epgUrl), epgUrls = it.epgUrls.map(::decryptConfigValue)) }
        return IptvConfig(
            m3uUrl = m3u,
            epgUrl = epg,
            stalkerPortalUrl = decryptConfigValue(prefs[stalkerUrlKey()]),
            stalkerMacAddress = prefs[stalkerMacKey()].orEmpty(),
            playlists = playlists.ifEmpty {
                // For example, a stored M3U with a blank EPG gives one "list_1" entry whose
                // epgUrls list is empty.
                if (m3u.isBlank()) emptyList()
                else listOf(IptvPlaylistEntry("list_1", "List 1", m3u, epg, listOf(epg).filter { it.isNotBlank() }))
            }
        )
    }

    /**
     * Each DataStore emission is re-read and decrypted, so collectors see config changes as they
     * happen.
     */
    fun observeConfig(): Flow<IptvConfig> = context.settingsDataStore.data.map(::readConfig)

    /**
     * The first emission is the currently stored config.
     */
    suspend fun getConfig(): IptvConfig = observeConfig().first()

    /**
     * Writes a single "list_1" playlist in place of whatever playlist list was stored. A blank EPG
     * removes the EPG key. The M3U is encrypted twice with separate IVs, once for the key and once
     * for the entry, and both decrypt to the same URL.
     */
    suspend fun saveConfig(m3uUrl: String, epgUrl: String) {
        context.settingsDataStore.edit { prefs ->
            prefs[m3uUrlKey()] = encryptConfigValue(m3uUrl)
            if (epgUrl.isBlank()) prefs.remove(epgUrlKey()) else prefs[epgUrlKey()] = encryptConfigValue(epgUrl)
            // Empty when the EPG is blank, so the filter below leaves the entry's epgUrls empty.
            val epgEnc = epgUrl.takeIf { it.isNotBlank() }?.let(::encryptConfigValue).orEmpty()
            prefs[playlistsKey()] = gson.toJson(
                listOf(IptvPlaylistEntry("list_1", "List 1", encryptConfigValue(m3uUrl), epgEnc, listOf(epgEnc).filter { it.isNotBlank() }))
            )
        }
        invalidateCache()
    }

    /**
     * The portal URL is encrypted but the MAC is written as given, which matches how readConfig
     * reads them back.
     */
    suspend fun saveStalkerConfig(portalUrl: String, macAddress: String) {
        context.settingsDataStore.edit { prefs ->
            prefs[stalkerUrlKey()] = encryptConfigValue(portalUrl)
            prefs[stalkerMacKey()] = macAddress
        }
        invalidateCache()
    }

    // ---- favourites and TV session ----

    suspend fun favoriteChannelIds(): List<String> = decodeList(context.settingsDataStore.data.first(), favoriteChannelsKey())

    /** Adds or removes a favourite channel; favourites keep the order they were added in. */
    suspend fun toggleFavoriteChannel(channelId: String): List<String> =
        editList(favoriteChannelsKey()) { if (channelId in it) it - channelId else it + channelId }
            .also { result -> cachedSnapshot = cachedSnapshot?.copy(favoriteChannels = result) }

    /**
     * Same add-or-remove toggle as favourite channels, applied to group names.
     */
    suspend fun toggleFavoriteGroup(group: String): List<String> =
        editList(favoriteGroupsKey()) { if (group in it) it - group else it + group }
            .also { result -> cachedSnapshot = cachedSnapshot?.copy(favoriteGroups = result) }

    /** Hidden groups leave the category list; hiding again shows the group. */
    suspend fun toggleHiddenGroup(group: String): List<String> =
        editList(hiddenGroupsKey()) { if (group in it) it - group else it + group }
            .also { result -> cachedSnapshot = cachedSnapshot?.copy(hiddenGroups = result) }

    /**
     * Replaces the stored order wholesale, whatever it held.
     */
    suspend fun saveGroupOrder(order: List<String>): List<String> =
        editList(groupOrderKey()) { order }.also { result -> cachedSnapshot = cachedSnapshot?.copy(groupOrder = result) }

    /**
     * The change runs inside DataStore's edit transaction, so reading the current list and writing
     * the new one cannot interleave with another edit. The result leaves the block through a
     * captured var because edit returns Preferences, not the list.
     */
    private suspend fun editList(key: Preferences.Key<String>, change: (List<String>) -> List<String>): List<String> {
        var result = emptyList<String>()
        context.settingsDataStore.edit { prefs ->
            result = change(decodeList(prefs, key))
            prefs[key] = gson.toJson(result)
        }
        return result
    }

    /** Favourite channels in the order they were added, with their now/next: Home's favourite-TV row. */
    suspend fun favoriteChannelsWithNowNext(): List<Pair<IptvChannel, IptvNowNext?>> {
        // Falls back to a load that forces neither network nor guide refresh. Favourite ids with
        // no channel in the snapshot are dropped, so ids [a, x, b] with only a and b loaded give
        // two pairs.
        val snapshot = cachedSnapshot ?: loadSnapshot(false, false, false, onProgress = {})
        val byId = snapshot.channels.associateBy { it.id }
        return favoriteChannelIds().mapNotNull { id -> byId[id]?.let { it to snapshot.nowNext[id] } }
    }

    /**
     * A missing or malformed stored value gives the default state.
     */
    suspend fun loadTvSessionState(): IptvTvSessionState =
        context.settingsDataStore.data.first()[tvSessionKey()]
            ?.let { runCatching { gson.fromJson(it, IptvTvSessionState::class.java) }.getOrNull() }
            ?: IptvTvSessionState()

    suspend fun saveTvSessionState(state: IptvTvSessionState) {
        context.settingsDataStore.edit { it.writeTvSessionState(this, state) }
    }

    // ---- channels ----

    /**
     * Channels of every enabled playlist plus the Stalker portal, the stored favourites and group
     * preferences, and now/next from the playlists' XMLTV guides. A cached snapshot is returned
     * unless [forceNetwork]; when the load fails, [refreshSnapshotFailureFallback] is returned if given.
     */
    suspend fun loadSnapshot(
        forceNetwork: Boolean,
        forceEpgRefresh: Boolean,
        includeProgrammes: Boolean,
        preloadNearChannels: Boolean = true,
        onProgress: (IptvLoadProgress) -> Unit,
        refreshSnapshotFailureFallback: IptvSnapshot? = null
    ): IptvSnapshot {
        // Read once, so a concurrent invalidateCache cannot switch this call between the cached
        // and network branches partway through.
        val cached = cachedSnapshot
        val channels = if (cached != null && !forceNetwork) {
            cached.channels
        } else {
            onProgress(IptvLoadProgress("Loading channels", 0))
            try {
                val config = getConfig()
                // Only enabled playlists with a URL are fetched, and the Stalker channels are
                // appended after the playlist channels.
                val active = config.playlists.filter { it.enabled && it.m3uUrl.isNotBlank() }
                loadChannels(active, onProgress) {} + stalkerChannels(config).first
            } catch (e: Exception) {
                // Only a failure in this channel fetch is covered. The fallback is returned as it
                // is, without touching the cache or reporting further progress; otherwise the
                // error propagates.
                if (refreshSnapshotFailureFallback != null) return refreshSnapshotFailureFallback
                throw e
            }
        }
        // Channels with a blank group share the "Uncategorized" bucket, which keeps the order in
        // which groups first appear.
        val grouped = channels.groupBy { it.group.ifBlank { "Uncategorized" } }
        var prefsSnapshot: Preferences? = null
        // The preferences are copied inside the same transaction that updates them, so the lists
        // read below match exactly what was written.
        context.settingsDataStore.edit { prefs ->
            updateGroupPrefs(prefs, emptyList(), decodeList(prefs, hiddenGroupsKey()), grouped)
            prefsSnapshot = prefs.toPreferences()
        }
        // The edit block has run by the time edit returns, so the copy taken inside it is set
        // here.
        val prefs = prefsSnapshot!!
        onProgress(IptvLoadProgress("Loading guide", 80))
        // Parsed programmes are reused only when a snapshot already existed, no guide refresh was
        // asked for and programmes are cached. They are re-derived at the current time so now/next
        // advances; otherwise every enabled playlist's guides are fetched again.
        val nowNext = if (cached != null && !forceEpgRefresh && cachedPrograms.isNotEmpty()) {
            reDeriveCachedNowNext(channels.map { it.id }.toSet()).orEmpty()
        } else {
            loadGuide(channels)
        }
        // removedGroups is always empty here, and a missing stored group order falls back to the
        // groups in first-appearance order.
        val snapshot = IptvSnapshot(
            channels = channels,
            groups = grouped,
            nowNext = nowNext,
            favoriteGroups = decodeList(prefs, favoriteGroupsKey()),
            favoriteChannels = decodeList(prefs, favoriteChannelsKey()),
            hiddenGroups = decodeList(prefs, hiddenGroupsKey()),
            newGroups = decodeNewGroups(prefs),
            removedGroups = emptyList(),
            groupOrder = decodeList(prefs, groupOrderKey()).ifEmpty { grouped.keys.toList() }
        )
        // Replaces any snapshot patched by toggles in the meantime; those toggles already wrote
        // their lists to DataStore, which is read above.
        cachedSnapshot = snapshot
        onProgress(IptvLoadProgress("Done", 100))
        return snapshot
    }

    /**
     * Combines the playlist channels from StartupChannelsBlock with the Stalker channels, and
     * returns the StalkerApi it built. coroutineScope gives the block a scope that ends when this
     * call returns.
     */
    internal suspend fun fetchFreshChannelsForStartup(config: IptvConfig): Pair<List<IptvChannel>, StalkerApi?> = coroutineScope {
        val activeLists = config.playlists.filter { it.enabled && it.m3uUrl.isNotBlank() }
        val playlistChannels = StartupChannelsBlock(activeLists, this@IptvRepository).run(this)
        val (stalkerChannels, stalker) = stalkerChannels(config)
        (playlistChannels + stalkerChannels) to stalker
    }

    /** The Stalker portal's channels (ids "stalker:<id>") when a portal URL and MAC are set. */
    private suspend fun stalkerChannels(config: IptvConfig): Pair<List<IptvChannel>, StalkerApi?> {
        // Both the portal URL and the MAC are needed; without either, no client is built and no
        // request is made.
        if (config.stalkerPortalUrl.isBlank() || config.stalkerMacAddress.isBlank()) return emptyList<IptvChannel>() to null
        val stalker = stalkerApiFor(config.stalkerPortalUrl)
        // The "stalker:" prefix keeps portal ids apart from playlist ids that might hold the same
        // number.
        return fetchStalkerChannels(stalker, config.stalkerMacAddress).map { it.copy(id = "stalker:${it.id}") } to stalker
    }

    /**
     * Loads the configured channels in the background after a profile opens, so Live TV and Home's
     * favourite row start from a warm cache. Does nothing when a snapshot is cached or nothing is set up.
     */
    suspend fun prefetchFreshStartupData() {
        // A snapshot already cached means Live TV can start from it, so nothing is fetched.
        if (cachedSnapshot != null) return
        val config = getConfig()
        // Nothing to fetch when there is neither an enabled playlist with a URL nor a portal.
        if (config.playlists.none { it.enabled && it.m3uUrl.isNotBlank() } && config.stalkerPortalUrl.isBlank()) return
        val channels = fetchFreshStartup(config).first
        // Checked again because a full loadSnapshot may have finished during the fetch. This
        // snapshot has no guide or preferences, so it must not replace a full one.
        if (cachedSnapshot == null) {
            cachedSnapshot = IptvSnapshot(channels = channels, groups = channels.groupBy { it.group.ifBlank { "Uncategorized" } })
        }
    }

    /** One playlist's channels (ids not yet prefixed); three attempts, the last failure is thrown. */
    internal suspend fun fetchChannelsForPlaylistWithRetries(
        playlist: IptvPlaylistEntry,
        onProgress: (IptvLoadProgress) -> Unit
    ): List<IptvChannel> {
        var lastError: Exception? = null
        // Waits 500 ms after the first failure and 1000 ms after the second; the third failure
        // goes straight to the throw. The return inside the inline repeat lambda leaves the whole
        // function on the first success.
        repeat(3) { attempt ->
            try {
                onProgress(IptvLoadProgress("Loading ${playlist.name}", null))
                val creds = xtreamCredentials(playlist.m3uUrl)
                return if (creds != null) fetchXtreamChannels(creds) else parseM3u(httpGetText(playlist.m3uUrl))
            } catch (e: Exception) {
                lastError = e
                if (attempt < 2) delay(500L * (attempt + 1))
            }
        }
        throw lastError ?: IOException("Playlist failed: ${playlist.name}")
    }

    /**
     * Any failure of the deferred, its cancellation included, becomes null instead of propagating.
     */
    internal suspend fun awaitSafely(deferred: Deferred<*>): Any? = runCatching { deferred.await() }.getOrNull()

    /**
     * Runs on the IO dispatcher because execute() blocks. A non-2xx status throws. A ".gz" path,
     * judged before any query string, is gunzipped; other bodies are decoded by OkHttp's
     * body.string().
     */
    private suspend fun httpGetText(url: String): String = withContext(Dispatchers.IO) {
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val body = response.body ?: throw IOException("Empty body for $url")
            if (url.substringBefore('?').endsWith(".gz")) GZIPInputStream(body.byteStream()).bufferedReader().readText()
            else body.string()
        }
    }

    /**
     * Captures key="value" pairs whose keys are letters, digits, underscores or hyphens.
     */
    private val extInfAttr = Regex("""([\w-]+)="([^"]*)"""")

    /** #EXTINF lines with tvg-id, tvg-name, tvg-logo, tvg-chno, tvg-country and group-title; the URL follows. */
    internal fun parseM3u(text: String): List<IptvChannel> {
        // pending holds the last #EXTINF line, and the next non-empty line that is not a comment
        // becomes its stream URL. Other "#" lines between them are skipped without clearing
        // pending. A URL line with no pending #EXTINF is ignored.
        val channels = mutableListOf<IptvChannel>()
        var pending: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> pending = line
                line.isEmpty() || line.startsWith("#") -> Unit
                pending != null -> {
                    val info = pending
                    // Attributes are read only from the part before the first comma, with
                    // lower-cased names. The display name is the text after that comma, or
                    // tvg-name when it is blank.
                    val attrs = extInfAttr.findAll(info.substringBefore(',')).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                    val name = info.substringAfter(',', "").trim().ifBlank { attrs["tvg-name"].orEmpty() }
                    // Without a tvg-id, the id is the hex hash of the stream URL, so the same URL
                    // keeps its id across loads, and two entries with one URL share an id.
                    val id = attrs["tvg-id"]?.takeIf { it.isNotBlank() } ?: Integer.toHexString(line.hashCode())
                    channels += IptvChannel(
                        id = id,
                        group = attrs["group-title"].orEmpty(),
                        name = name,
                        streamUrl = line,
                        logoUrl = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                        epgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
                        number = attrs["tvg-chno"]?.toIntOrNull(),
                        country = attrs["tvg-country"]?.takeIf { it.isNotBlank() }
                    )
                    // Cleared so a second URL line after this one is not attached to the same
                    // #EXTINF.
                    pending = null
                }
            }
        }
        return channels
    }

    /** A playlist URL of the form http://host/get.php?username=U&password=P names an Xtream account. */
    internal fun xtreamCredentials(url: String): XtreamCredentials? {
        val parsed = url.toHttpUrlOrNull() ?: return null
        val user = parsed.queryParameter("username") ?: return null
        val pass = parsed.queryParameter("password") ?: return null
        if (parsed.pathSegments.lastOrNull() !in setOf("get.php", "player_api.php")) return null
        val base = parsed.newBuilder().encodedPath("/").query(null).build().toString().trimEnd('/')
        return XtreamCredentials(base, user, pass)
    }

    /**
     * Bridges OkHttp's asynchronous call into a suspending one. Cancelling the coroutine is handed
     * to CallCancelHandler with the call, and the result arrives through JsonResponseCallback,
     * which gets the continuation and the target type.
     */
    internal suspend fun fetchJson(url: String, type: java.lang.reflect.Type): Any? = suspendCancellableCoroutine { cont ->
        val call = okHttpClient.newCall(Request.Builder().url(url).build())
        cont.invokeOnCancellation(CallCancelHandler(call))
        call.enqueue(JsonResponseCallback(cont, this, type))
    }

    /**
     * Categories are optional: a failed fetch leaves every group blank, and loadSnapshot then
     * files them under "Uncategorized". The stream list is required, so a null result throws and
     * lets the retry loop try again.
     */
    private suspend fun fetchXtreamChannels(creds: XtreamCredentials): List<IptvChannel> {
        val api = "${creds.baseUrl}/player_api.php?username=${creds.username}&password=${creds.password}"
        val listType = object : TypeToken<List<JsonObject>>() {}.type
        @Suppress("UNCHECKED_CAST")
        val categories = (fetchJson("$api&action=get_live_categories", listType) as? List<JsonObject>).orEmpty()
            .associate { it.str("category_id") to it.str("category_name") }
        @Suppress("UNCHECKED_CAST")
        val streams = fetchJson("$api&action=get_live_streams", listType) as? List<JsonObject>
            ?: throw IOException("Xtream live streams unavailable")
        return streams.map { s ->
            val streamId = s.str("stream_id")
            IptvChannel(
                id = streamId,
                group = categories[s.str("category_id")].orEmpty(),
                name = s.str("name"),
                streamUrl = "${creds.baseUrl}/live/${creds.username}/${creds.password}/$streamId.ts",
                logoUrl = s.str("stream_icon").ifBlank { null },
                epgId = s.str("epg_channel_id").ifBlank { null },
                number = s.str("num").toIntOrNull()
            )
        }
    }

    /**
     * An absent or JSON-null field reads as "".
     */
    internal fun JsonObject.str(name: String): String =
        get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    private fun stalkerApiFor(portalUrl: String): StalkerApi {
        // A trailing "/" and then a trailing "/c" are removed and one "/" appended, because
        // Retrofit requires a base URL ending in "/".
        val base = portalUrl.trim().removeSuffix("/").removeSuffix("/c").trimEnd('/') + "/"
        return Retrofit.Builder().baseUrl(base).client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson)).build()
            .create(StalkerApi::class.java)
    }

    private suspend fun fetchStalkerChannels(api: StalkerApi, mac: String): List<IptvChannel> {
        // The MAC goes in a cookie on every call. The handshake's token then becomes the Bearer
        // header for the genre and channel calls.
        val cookie = "mac=$mac; stb_lang=en; timezone=UTC"
        val token = api.load(mapOf("type" to "stb", "action" to "handshake"), null, cookie)
            .getAsJsonObject("js")?.get("token")?.asString ?: throw IOException("Stalker handshake failed")
        val auth = "Bearer $token"
        // Genres only name the groups, so an absent genre array gives blank group names rather
        // than an error.
        val genres = api.load(mapOf("type" to "itv", "action" to "get_genres"), auth, cookie)
            .getAsJsonArray("js")?.map { it.asJsonObject }.orEmpty()
            .associate { it.str("id") to it.str("title") }
        // An absent channel array is an error, unlike the genres.
        val data = api.load(mapOf("type" to "itv", "action" to "get_all_channels"), auth, cookie)
            .getAsJsonObject("js")?.getAsJsonArray("data")?.map { it.asJsonObject }
            ?: throw IOException("Stalker channel list unavailable")
        return data.map { c ->
            IptvChannel(
                id = c.str("id"),
                group = genres[c.str("tv_genre_id")].orEmpty(),
                name = c.str("name"),
                // The portal's cmd is "ffmpeg <url>" (or the bare URL).
                streamUrl = c.str("cmd").substringAfter("ffmpeg ").trim(),
                logoUrl = c.str("logo").ifBlank { null },
                epgId = c.str("xmltv_id").ifBlank { null },
                number = c.str("number").toIntOrNull()
            )
        }
    }

    // ---- IPTV VOD: the Xtream accounts' films and series episodes as playback sources ----

    /** The enabled playlists that name an Xtream account, with their credentials. */
    internal suspend fun xtreamAccounts(): List<Pair<String, XtreamCredentials>> =
        getConfig().playlists.filter { it.enabled }.mapNotNull { p -> xtreamCredentials(p.m3uUrl)?.let { p.id to it } }

    /**
     * Reads the config again on each call.
     */
    suspend fun hasXtreamAccount(): Boolean = xtreamAccounts().isNotEmpty()

    /**
     * The base of every player_api.php request; callers append "&action=".
     */
    internal fun xtreamApi(creds: XtreamCredentials) = "${creds.baseUrl}/player_api.php?username=${creds.username}&password=${creds.password}"

    private val jsonListType = object : TypeToken<List<JsonObject>>() {}.type

    /** A player_api.php list action; a failed call yields null, so the next lookup asks again. */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun xtreamList(creds: XtreamCredentials, action: String): List<JsonObject>? =
        fetchJson("${xtreamApi(creds)}&action=$action", jsonListType) as? List<JsonObject>

    /**
     * Cached per playlist id. A failed fetch returns null, is not stored and reads as empty, so
     * the next call tries again; a successful empty list is stored.
     */
    private suspend fun vodCatalog(providerKey: String, creds: XtreamCredentials): List<JsonObject> =
        vodCatalogs[providerKey] ?: xtreamList(creds, "get_vod_streams")?.also { vodCatalogs[providerKey] = it }.orEmpty()

    /** Loads every Xtream account's VOD and series lists, so the first source search finds them cached. */
    suspend fun warmXtreamVodCachesIfPossible() {
        // The accounts are loaded one after another, not in parallel.
        for ((key, creds) in xtreamAccounts()) {
            vodCatalog(key, creds)
            seriesResolver.seriesCatalog(key, creds, includeNetworkCatalog = true)
        }
    }

    /** Lower-case letters and digits of a title, a trailing "(year)" or "- year" left out. */
    internal fun normalizeVodTitle(raw: String): String =
        raw.lowercase(Locale.US).replace(Regex("[(\\[]?\\b(19|20)\\d{2}\\b[)\\]]?\\s*$"), "").replace(Regex("[^\\p{L}\\p{N}]+"), "")

    /** A four-digit year in the title ("Name (2019)"), else null. */
    internal fun parseYear(title: String): Int? = Regex("\\b(19|20)\\d{2}\\b").findAll(title).lastOrNull()?.value?.toIntOrNull()

    /**
     * Whether a catalogue entry is the requested title: by TMDB id when both carry one, else by
     * normalized [name] (the entry's, or the part of it given) and, when both are known, the same year.
     */
    internal fun matchesVodEntry(entry: JsonObject, title: String, year: Int?, tmdbId: String?, name: String = entry.str("name")): Boolean {
        // "tmdb" is read first and "tmdb_id" used when it is blank; "0" counts as having no id.
        val entryTmdb = entry.str("tmdb").ifBlank { entry.str("tmdb_id") }.trim()
        // When both sides have an id, it alone decides, even if the titles differ.
        if (entryTmdb.isNotEmpty() && entryTmdb != "0" && !tmdbId.isNullOrBlank()) return entryTmdb == tmdbId
        // For example, "The Matrix (1999)" loses its trailing "(1999)", then every non-letter and
        // non-digit, leaving "thematrix".
        if (normalizeVodTitle(name) != normalizeVodTitle(title)) return false
        // The entry's year field wins; otherwise the last year in its name is used.
        val entryYear = entry.str("year").toIntOrNull() ?: parseYear(name)
        // An unknown year on either side does not block a match.
        return year == null || entryYear == null || entryYear == year
    }

    /**
     * The Xtream accounts' copies of a film, matched by TMDB id or title and year. [imdbId] is
     * not in Xtream's lists; [includeD1] names no further index in this build. Results are kept
     * for 30 minutes.
     */
    suspend fun findMovieVodSources(title: String, year: Int?, imdbId: String?, tmdbId: Int?, includeD1: Boolean): List<StreamSource> {
        // For example, "Heat", year 1995 and no TMDB id give the key "heat|1995|".
        val cacheKey = "${normalizeVodTitle(title)}|${year ?: ""}|${tmdbId ?: ""}"
        // An entry older than 30 minutes is ignored and rebuilt. The lock covers only the map
        // access, never the network calls below.
        synchronized(movieSourceMemory) { movieSourceMemory[cacheKey] }
            ?.takeIf { System.currentTimeMillis() - it.cachedAtMs < VOD_CACHE_TTL_MS }?.let { return it.sources }
        // Matches from every account are concatenated in account order.
        val sources = xtreamAccounts().flatMap { (key, creds) ->
            vodCatalog(key, creds).filter { matchesVodEntry(it, title, year, tmdbId?.toString()) }.map { entry ->
                val ext = entry.str("container_extension").ifBlank { "mp4" }
                StreamSource(
                    source = "IPTV VOD\n${entry.str("name")}",
                    addonId = "iptv_vod",
                    url = "${creds.baseUrl}/movie/${creds.username}/${creds.password}/${entry.str("stream_id")}.$ext",
                    quality = VOD_QUALITY.find(entry.str("name"))?.value?.lowercase().orEmpty(),
                )
            }
        }
        // Empty results are not stored, so the next search asks again, though the VOD catalogues
        // themselves stay cached.
        if (sources.isNotEmpty()) synchronized(movieSourceMemory) { movieSourceMemory[cacheKey] = CachedIptvMovieSources(sources, System.currentTimeMillis()) }
        return sources
    }

    /**
     * The Xtream accounts' copies of one episode, from each account's series whose TMDB id or
     * title matches (get_series, then get_series_info). [includeD1] names no further index in this build.
     */
    suspend fun findEpisodeVodSources(title: String, season: Int, episode: Int, imdbId: String?, tmdbId: Int?, includeD1: Boolean): List<StreamSource> =
        xtreamAccounts().flatMap { (key, creds) ->
            findEpisodeVodNetworkSeriesSources(key, creds, title, season, episode, tmdbId, imdbId).ifEmpty {
                // Used only when the series lookup found nothing. The IMDb id is kept only in
                // lower case with a "tt" prefix, and the TMDB id only when positive.
                findEpisodeVodCatalogSources(creds, title, season, episode, imdbId?.trim()?.lowercase(Locale.US)?.takeIf { it.startsWith("tt") }, tmdbId?.takeIf { it > 0 }?.toString())
            }
        }

    /**
     * An episode that no series matched: the VOD list's entries named "<title> S01E02" (or "1x02"),
     * by TMDB id where the entry carries one, else by name; with [allowSeriesEndpointLookup], then the
     * series whose name holds the title (as "<title> (US)") are asked for the episode. Xtream's lists
     * carry no IMDb ids, so [imdbId] matches nothing here.
     */
    internal suspend fun findEpisodeVodFromVodCatalogFallbackSources(
        creds: XtreamCredentials, title: String, season: Int, episode: Int, imdbId: String?, tmdbId: String?, allowSeriesEndpointLookup: Boolean,
    ): List<StreamSource> {
        // The playlist id of the account with equal credentials (data-class equality) is the cache
        // key; otherwise the base URL stands in for it.
        val key = xtreamAccounts().firstOrNull { it.second == creds }?.first ?: creds.baseUrl
        val fromVod = vodCatalog(key, creds).filter { entry ->
            val name = entry.str("name")
            // "Show S01E02" yields groups "01","02","",""; "Show 1x02" yields "","","1","02".
            // Dropping the empty groups leaves season 1 and episode 2 in both cases.
            val marker = EPISODE_MARKER.find(name) ?: return@filter false
            val (s, e) = marker.groupValues.drop(1).filter { it.isNotEmpty() }.map { it.toInt() }
            // Only the text before the marker is compared as the title, with no year check.
            s == season && e == episode && matchesVodEntry(entry, title, null, tmdbId, name.substring(0, marker.range.first))
        }.map { entry ->
            StreamSource(
                source = "IPTV VOD\n${entry.str("name")}",
                addonId = "iptv_vod",
                url = "${creds.baseUrl}/movie/${creds.username}/${creds.password}/${entry.str("stream_id")}.${entry.str("container_extension").ifBlank { "mp4" }}",
            )
        }
        // VOD results win; the series lookup runs only when there are none and it is allowed.
        if (fromVod.isNotEmpty() || !allowSeriesEndpointLookup) return fromVod
        // An empty normalized title would be contained in every series name, so the lookup stops
        // here instead.
        val wanted = normalizeVodTitle(title).ifEmpty { return emptyList() }
        // Matching is by containment, so "Show (US)" or "Show 2005" match a search for "Show".
        return seriesResolver.seriesCatalog(key, creds, includeNetworkCatalog = true)
            .filter { normalizeVodTitle(it.str("name")).contains(wanted) }
            .mapNotNull { series -> seriesResolver.episodesOf(key, creds, series.str("series_id")).firstOrNull { it.season == season && it.episode == episode } }
            .toSeriesVodSources(creds, title, season, episode)
    }

    /** Fetches the matching series' episode lists of every Xtream account ahead of a source search. */
    suspend fun prefetchSeriesVodInfo(title: String, tmdbId: Int?) {
        // Accounts are handled one at a time; the year passed is any found in the title itself.
        for ((key, creds) in xtreamAccounts()) seriesResolver.seriesEpisodes(key, creds, title, tmdbId, parseYear(title), includeNetworkCatalog = true)
    }

    /**
     * Season and episode are not zero-padded: "Show", season 1, episode 2 and a blank episode
     * title give "IPTV VOD\nShow S1E2" after the trim.
     */
    internal fun List<XtreamSeriesEpisode>.toSeriesVodSources(creds: XtreamCredentials, title: String, season: Int, episode: Int): List<StreamSource> =
        map { e ->
            StreamSource(
                source = "IPTV VOD\n$title S${season}E$episode ${e.title}".trim(),
                addonId = "iptv_vod",
                url = "${creds.baseUrl}/series/${creds.username}/${creds.password}/${e.id}.${e.containerExtension.ifBlank { "mp4" }}",
                quality = VOD_QUALITY.find(e.title)?.value?.lowercase().orEmpty(),
            )
        }

    // ---- EPG ----

    private suspend fun loadGuide(channels: List<IptvChannel>): Map<String, IptvNowNext> {
        // Channels are grouped by the part of their id before ':', and a playlist's guides are
        // matched only against the channels whose prefix equals that playlist's id.
        val config = getConfig()
        val byPlaylist = channels.groupBy { it.id.substringBefore(':') }
        val result = mutableMapOf<String, IptvNowNext>()
        for (playlist in config.playlists.filter { it.enabled }) {
            // The single EPG URL comes first, then the list, with blanks and duplicates dropped.
            val urls = (listOf(playlist.epgUrl) + playlist.epgUrls).filter { it.isNotBlank() }.distinct()
            val playlistChannels = byPlaylist[playlist.id].orEmpty()
            for (url in urls) {
                // A guide that fails is skipped. A channel's entry is overwritten only while the
                // stored one has no running programme, so a later guide that knows what is on
                // replaces an earlier guide's entry without a "now".
                runCatching { fetchAndParseEpgAttempt(url, playlistChannels) }.getOrNull()?.let { parsed ->
                    parsed.forEach { (id, nn) -> if (result[id]?.now == null) result[id] = nn }
                }
            }
        }
        // Not updated when every guide failed or matched nothing, so cachedEpgAgeMs keeps the last
        // good age.
        if (result.isNotEmpty()) cachedEpgAtMs = System.currentTimeMillis()
        return result
    }

    /** Streams the XMLTV at [epgUrl] through [XmlTvNowNextHandler] and builds now/next per channel. */
    internal suspend fun fetchAndParseEpg(epgUrl: String, channels: List<IptvChannel>): Map<String, IptvNowNext> {
        // The whole guide is held in memory as text before parsing.
        val text = httpGetText(epgUrl)
        // Each channel is keyed both by its normalized EPG id and by its normalized name;
        // putIfAbsent means the first channel with a given key keeps it.
        val keyLookup = HashMap<String, IptvChannel>()
        channels.forEach { ch ->
            ch.epgId?.let { keyLookup.putIfAbsent(normalizeChannelKey(it), ch) }
            keyLookup.putIfAbsent(normalizeChannelKey(ch.name), ch)
        }
        val nowUtc = System.currentTimeMillis()
        val now = HashMap<String, IptvProgram>()
        val upcoming = HashMap<String, MutableList<IptvProgram>>()
        val recent = HashMap<String, MutableList<IptvProgram>>()
        // SAX parsing is CPU work, so it runs on the Default dispatcher; the handler fills the
        // now, upcoming and recent maps passed to it.
        withContext(Dispatchers.Default) {
            SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().parse(
                text.byteInputStream(),
                XmlTvNowNextHandler(this@IptvRepository, keyLookup, HashMap(), now, upcoming, recent, nowUtc)
            )
        }
        // The union of every channel that got any programme.
        val ids = now.keys + upcoming.keys + recent.keys
        val result = HashMap<String, IptvNowNext>()
        for (id in ids) {
            // The three lists are merged, duplicates by start time dropped and the rest sorted.
            val programs = (recent[id].orEmpty() + listOfNotNull(now[id]) + upcoming[id].orEmpty())
                .distinctBy { it.startUtcMillis }.sortedBy { it.startUtcMillis }
            // Each channel's entry is replaced, while channels this guide did not cover keep their
            // earlier programmes.
            cachedPrograms[id] = programs
            result[id] = deriveNowNext(programs, nowUtc)
        }
        return result
    }

    /**
     * The intervals are half-open: with a programme from 20:00 to 21:00 and now at 21:00, it is
     * not running and goes to recent. next and later are the first two future programmes.
     */
    private fun deriveNowNext(programs: List<IptvProgram>, nowUtc: Long): IptvNowNext {
        val current = programs.firstOrNull { it.startUtcMillis <= nowUtc && it.endUtcMillis > nowUtc }
        val future = programs.filter { it.startUtcMillis > nowUtc }
        return IptvNowNext(
            now = current,
            next = future.getOrNull(0),
            later = future.getOrNull(1),
            upcoming = future,
            recent = programs.filter { it.endUtcMillis <= nowUtc }
        )
    }

    /** Now/next for [channelIds] from the already parsed guide at the current time; null when nothing is cached. */
    suspend fun reDeriveCachedNowNext(channelIds: Set<String>): Map<String, IptvNowNext>? {
        // Null means nothing was ever parsed; an empty map means none of the ids has programmes.
        if (cachedPrograms.isEmpty()) return null
        val nowUtc = System.currentTimeMillis()
        return channelIds.mapNotNull { id -> cachedPrograms[id]?.let { id to deriveNowNext(it, nowUtc) } }.toMap()
    }

    /** Guide entries for up to [limit] of [channelIds], loading the guide when it is not cached yet. */
    suspend fun refreshEpgForChannels(channelIds: Set<String>, limit: Int): Map<String, IptvNowNext> {
        // The guide is loaded only when nothing is cached and a snapshot exists. The limit takes
        // the first ids in the set's iteration order.
        if (cachedPrograms.isEmpty()) {
            val channels = cachedSnapshot?.channels ?: return emptyMap()
            loadGuide(channels)
        }
        return reDeriveCachedNowNext(channelIds.take(limit).toSet()).orEmpty()
    }

    /** Age of the parsed guide; Long.MAX_VALUE when none was loaded. */
    fun cachedEpgAgeMs(): Long = if (cachedEpgAtMs == 0L) Long.MAX_VALUE else System.currentTimeMillis() - cachedEpgAtMs

    /**
     * Dots are kept: "BBC One.uk" becomes "bbcone.uk".
     */
    internal fun normalizeChannelKey(raw: String): String =
        raw.trim().lowercase(Locale.US).replace(Regex("[^a-z0-9.]+"), "")

    /** XMLTV dates: "yyyyMMddHHmmss Z" (the offset is optional, UTC then). */
    internal fun parseXmlTvDate(value: String?): Long {
        // Values under 14 characters give 0. Exactly 14 digits are parsed as UTC; longer values
        // need the offset form. A parse failure also gives 0.
        val v = value?.trim().orEmpty()
        if (v.length < 14) return 0L
        val format = SimpleDateFormat(if (v.length > 14) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return runCatching { format.parse(v)!!.time }.getOrDefault(0L)
    }

    /**
     * A direct key match wins; otherwise the names the guide listed for that key are tried in
     * turn.
     */
    internal fun resolveXmlTvChannel(
        key: String,
        xmlChannelNameMap: MutableMap<String, MutableSet<String>>,
        keyLookup: Map<String, IptvChannel>
    ): IptvChannel? = keyLookup[key] ?: xmlChannelNameMap[key]?.firstNotNullOfOrNull { keyLookup[it] }

    /** The running programme wins; otherwise the candidate is kept until a running one is seen. */
    internal fun pickNow(current: IptvProgram?, candidate: IptvProgram, nowUtc: Long): IptvProgram {
        // A running current programme is kept; otherwise a running candidate replaces it;
        // otherwise the existing one stays, or the candidate when there is none.
        fun running(p: IptvProgram) = p.startUtcMillis <= nowUtc && p.endUtcMillis > nowUtc
        return when {
            current != null && running(current) -> current
            running(candidate) -> candidate
            else -> current ?: candidate
        }
    }

    /**
     * Keeps the `limit` earliest programmes: with limit 2 and starts [10, 20], adding 15 gives
     * [10, 15]. A repeated start time is ignored.
     */
    internal fun addUpcomingCandidate(list: MutableList<IptvProgram>, program: IptvProgram, limit: Int) {
        if (list.any { it.startUtcMillis == program.startUtcMillis }) return
        list.add(program)
        list.sortBy { it.startUtcMillis }
        while (list.size > limit) list.removeAt(list.lastIndex)
    }

    /**
     * The mirror of addUpcomingCandidate, keeping the latest programmes: with limit 2 and starts
     * [10, 20], adding 30 gives [20, 30].
     */
    internal fun addRecentCandidate(list: MutableList<IptvProgram>, program: IptvProgram, limit: Int) {
        if (list.any { it.startUtcMillis == program.startUtcMillis }) return
        list.add(program)
        list.sortBy { it.startUtcMillis }
        while (list.size > limit) list.removeAt(0)
    }

    /** Finished programmes of the last six hours are kept for catch-up. */
    internal fun recentCutoffForChannel(channel: IptvChannel, nowUtc: Long): Long = nowUtc - 6 * 60 * 60_000L

    /**
     * The same 8 for every channel.
     */
    internal fun recentProgramLimitForChannel(channel: IptvChannel): Int = 8

    // ---- a given profile's keys (cloud import/export) ----

    internal fun m3uUrlKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_m3u_url")
    /**
     * The same key names as the active-profile keys, built for an explicit profile id so cloud
     * sync can read and write any profile.
     */
    internal fun epgUrlKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_epg_url")
    internal fun playlistsKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_playlists")
    internal fun favoriteGroupsKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_favorite_groups")
    internal fun favoriteChannelsKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_favorite_channels")
    internal fun hiddenGroupsKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_hidden_groups")
    internal fun groupOrderKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_group_order")
    internal fun tvSessionKeyFor(profileId: String) = profileManager.profileStringKeyFor(profileId, "iptv_tv_session")

    /** A profile's IPTV settings for the cloud payload, URLs decrypted. */
    suspend fun exportCloudConfigForProfile(profileId: String): IptvCloudProfileState {
        // One read of the preferences, so every field comes from the same state. The Stalker
        // settings are not part of the export.
        val prefs = context.settingsDataStore.data.first()
        val playlists = prefs[playlistsKeyFor(profileId)]
            ?.let { runCatching { gson.fromJson<List<IptvPlaylistEntry>>(it, playlistListType) }.getOrNull() }
            .orEmpty()
            .map { it.copy(m3uUrl = decryptConfigValue(it.m3uUrl), epgUrl = decryptConfigValue(it.epgUrl), epgUrls = it.epgUrls.map(::decryptConfigValue)) }
        return IptvCloudProfileState(
            m3uUrl = decryptConfigValue(prefs[m3uUrlKeyFor(profileId)]),
            epgUrl = decryptConfigValue(prefs[epgUrlKeyFor(profileId)]),
            playlists = playlists,
            favoriteGroups = decodeList(prefs, favoriteGroupsKeyFor(profileId)),
            favoriteChannels = decodeList(prefs, favoriteChannelsKeyFor(profileId)),
            hiddenGroups = decodeList(prefs, hiddenGroupsKeyFor(profileId)),
            groupOrder = decodeList(prefs, groupOrderKeyFor(profileId)),
            tvSession = prefs[tvSessionKeyFor(profileId)]
                ?.let { runCatching { gson.fromJson(it, IptvTvSessionState::class.java) }.getOrNull() }
                ?: IptvTvSessionState()
        )
    }

    /** Stores a profile's IPTV settings from the cloud payload; blank URLs keep the stored ones. */
    suspend fun importCloudConfigForProfile(profileId: String, state: IptvCloudProfileState) {
        // Playlists without an M3U URL are dropped. URLs are trimmed and encrypted, a blank EPG
        // stays "", and blank guide entries are removed.
        val normalizedPlaylists = state.playlists.filter { it.m3uUrl.isNotBlank() }.map { entry ->
            val epgUrls = entry.epgUrls.map { it.trim() }.filter { it.isNotBlank() }
            entry.copy(m3uUrl = encryptConfigValue(entry.m3uUrl.trim()), epgUrl = entry.epgUrl.trim().takeIf { it.isNotBlank() }?.let(::encryptConfigValue).orEmpty(), epgUrls = epgUrls.map(::encryptConfigValue))
        }
        context.settingsDataStore.edit { prefs ->
            importCloudConfigForProfilePrefs(prefs, state.m3uUrl.trim(), state.epgUrl.trim(), profileId.trim(), state, normalizedPlaylists)
        }
        // Run after the edit completes, so the next load reads the imported values.
        invalidateCache()
    }

    /**
     * Stores the active profile's single M3U/EPG configuration and favourites of a payload that has no
     * per-profile IPTV state; [epgUrl] may list several guides, separated by commas.
     */
    suspend fun importCloudConfig(m3uUrl: String, epgUrl: String, favoriteGroups: List<String>, favoriteChannels: List<String>) {
        profileManager.getProfileId()
        // For example, "a, b,,a" becomes [a, b], which is stored joined as "a,b".
        val normalizedEpgUrls = epgUrl.split(',').map { it.trim() }.filter { it.isNotBlank() }.distinct()
        context.settingsDataStore.edit { prefs ->
            importCloudConfigPrefs(prefs, m3uUrl.trim(), normalizedEpgUrls.joinToString(","), normalizedEpgUrls, favoriteGroups, favoriteChannels)
        }
        invalidateCache()
    }

    private companion object {
        /**
         * 30 minutes, that is 1,800,000 ms.
         */
        const val VOD_CACHE_TTL_MS = 30 * 60 * 1000L
        /**
         * Matches "S1E2"-style markers (1–2 digit season, 1–3 digit episode, optional space
         * between) or "1x02"-style ones (2–3 digit episode).
         */
        val EPISODE_MARKER = Regex("(?i)\\bS(\\d{1,2})\\s*E(\\d{1,3})\\b|\\b(\\d{1,2})x(\\d{2,3})\\b")
        /**
         * The first of these resolutions in a name becomes the stream's lower-cased quality label.
         */
        val VOD_QUALITY = Regex("(?i)\\b(2160p|1080p|720p|480p)\\b")
    }
}
