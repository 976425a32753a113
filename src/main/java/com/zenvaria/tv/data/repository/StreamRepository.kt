/*
 * Gathers playable sources for a title from the active profile's addons, and passes home-server
 * and Xtream lookups on to other repositories. Addon lists are stored as JSON under a per-profile
 * key in the "streams" store. Each stream request runs through OkHttp on the IO dispatcher,
 * records the addon's success or failure in an in-memory health map that is persisted after every
 * request, and parses the reply into StreamSource values. Health then orders addons for later
 * queries, and failed redirect probes add a penalty to each host. ensureAddonHealthLoaded must run
 * before the first stream request, or that request's save overwrites the stored health map with
 * the in-memory entries alone.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.api.StremioSubtitleResponse
import com.zenvaria.tv.data.model.Addon
import com.zenvaria.tv.data.model.AddonManifest
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.QualityFilterConfig
import com.zenvaria.tv.data.model.StreamBehaviorHints
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.model.Subtitle
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import javax.inject.Inject
import javax.inject.Singleton

/** Addon streams and subtitles of the app's stream store (file "streams"). */
val Context.streamDataStore: DataStore<Preferences> by preferencesDataStore(name = "streams")

/**
 * The extension property above compiles to a JVM getter named getStreamDataStore, so this function
 * needs a different JVM name to avoid a clashing signature.
 */
@JvmName("streamDataStoreOf")
fun Context.getStreamDataStore(): DataStore<Preferences> = streamDataStore

/** Addon streams and subtitles of one title; subtitles are never cached. */
data class StreamResult(val streams: List<StreamSource>, val subtitles: List<Subtitle>)

/**
 * Sources for playback: the profile's installed addons (stream and subtitle requests of the addon
 * protocol, `{base}/stream/{type}/{id}.json`), queried in parallel by health, with a per-profile
 * result cache, the user's quality filters, the redirect probe and prewarm of playback URLs; beside
 * them the paired home servers' and the Xtream accounts' (IPTV VOD) copies of a title.
 */
@Singleton
class StreamRepository @Inject constructor(
    @ApplicationContext val context: Context,
    val profileManager: ProfileManager,
    private val okHttpClient: OkHttpClient,
    val homeServerRepository: HomeServerRepository,
    val iptvRepository: IptvRepository,
) {
    /**
     * Successes are capped at 10 and reset failures to zero. Failures grow without a cap until the
     * next success.
     */
    data class AddonRuntimeHealth(val successes: Int = 0, val failures: Int = 0)
    /**
     * cachedAtMs is compared against RESOLVED_TTL_MS in resolveStreamForPlayback.
     */
    data class CachedResolvedStream(val stream: StreamSource, val cachedAtMs: Long)
    /**
     * cachedAtMs is compared against STREAM_CACHE_TTL_MS in isStreamCacheFresh.
     */
    data class CachedStreamResult(val result: StreamResult, val cachedAtMs: Long)
    data class LastGoodPlaybackPreference(val addonId: String, val source: String, val bingeGroup: String?)

    val gson = Gson()
    val TAG = "StreamRepository"
    val EPISODE_STREAM_CACHE_TYPE = "series"
    /**
     * Keyed by resolvedStreamCacheKey.
     */
    val resolvedStreamCache: MutableMap<String, CachedResolvedStream> = java.util.concurrent.ConcurrentHashMap()
    val streamResultCache: MutableMap<String, CachedStreamResult> = mutableMapOf()
    /**
     * Keyed by addon id. Filled from the store once by ensureAddonHealthLoaded, then updated by
     * recordAddonHealth.
     */
    private val addonHealth = java.util.concurrent.ConcurrentHashMap<String, AddonRuntimeHealth>()
    /**
     * Keyed by the host of the original stream URL. Holds the number of failed probes since that
     * host's last success, which removes the entry.
     */
    private val hostFailures = java.util.concurrent.ConcurrentHashMap<String, Int>()
    @Volatile private var addonHealthLoaded = false
    private val addonHealthKey = stringPreferencesKey("addon_runtime_health")

    /**
     * The key is computed again for each emission and each edit, so it follows whichever profile
     * ProfileManager reports at that moment.
     */
    private fun addonsKey() = profileManager.profileStringKey("installed_addons")

    /** The active profile's installed addons. */
    val installedAddons: Flow<List<Addon>>
        get() = context.streamDataStore.data.map { prefs -> parseAddons(prefs[addonsKey()]) }

    /**
     * The property installedAddons already compiles to getInstalledAddons(), so this function
     * takes another JVM name.
     */
    @JvmName("installedAddonsFlow")
    fun getInstalledAddons(): Flow<List<Addon>> = installedAddons

    /** The enabled installed addon whose manifest lists the catalog, [preferredAddonId] first. */
    suspend fun findInstalledAddonIdForCatalog(type: String, catalogId: String, preferredAddonId: String?): String? {
        // Only enabled addons whose manifest lists a catalog matching both type and id count. A
        // null manifest counts as having no catalogs.
        val serving = installedAddons.first().filter { addon ->
            addon.isEnabled && addon.manifest?.catalogs.orEmpty().any { it.type == type && it.id == catalogId }
        }
        // When the preferred id is null or does not serve the catalog, the first serving addon in
        // stored order is used. When none serves it, the result is null.
        return (serving.firstOrNull { it.id == preferredAddonId } ?: serving.firstOrNull())?.id
    }

    /**
     * A missing value, malformed JSON or a JSON null all give an empty list.
     */
    private fun parseAddons(json: String?): List<Addon> =
        json?.let { runCatching { gson.fromJson<List<Addon>>(it, object : TypeToken<List<Addon>>() {}.type) }.getOrNull() }.orEmpty()

    suspend fun saveAddons(addons: List<Addon>) {
        // Replaces the whole list stored for the active profile.
        context.streamDataStore.edit { it[addonsKey()] = gson.toJson(addons) }
    }

    /** Accepts an addon base or its manifest URL, with or without scheme; "stremio://" becomes https. */
    fun normalizeAddonInputUrl(url: String): String {
        var u = url.trim()
        // The prefix is matched without regard to case, and only the scheme is swapped.
        if (u.startsWith("stremio://", ignoreCase = true)) u = "https://" + u.substring("stremio://".length)
        // Any "://" in the text counts as a scheme, so such input is left without a prefix.
        if (!u.contains("://")) u = "https://$u"
        // Slashes are stripped before and after "/manifest.json" is removed, so
        // ".../manifest.json/", ".../manifest.json" and ".../" all reduce to the bare base.
        return u.removeSuffix("/").removeSuffix("/manifest.json").removeSuffix("/")
    }

    /**
     * Blank input gives "", which makes addCustomAddon fail its require with "Addon URL is empty".
     */
    fun resolveAddonInstallUrl(url: String): String = if (url.isBlank()) "" else normalizeAddonInputUrl(url)

    /** Reads the addon's manifest and installs it for the active profile. */
    suspend fun addCustomAddon(url: String): Result<Addon> = runCatching {
        val base = resolveAddonInstallUrl(url)
        require(base.isNotBlank()) { "Addon URL is empty" }
        // A non-2xx reply gives null and so this error. Network and parse errors throw instead.
        // runCatching turns either into a failed Result.
        val manifest = withContext(Dispatchers.IO) { getJson("$base/manifest.json") }
            ?: error("Addon manifest could not be read")
        // A manifest without "id" uses the base URL as the addon id.
        val id = manifest.get("id")?.asString ?: base
        // An unparsable manifest still installs the addon, but with a null manifest, so
        // findInstalledAddonIdForCatalog finds no catalogs for it.
        val addon = Addon(id = id, url = base, manifest = runCatching { gson.fromJson(manifest, AddonManifest::class.java) }.getOrNull())
        val current = installedAddons.first()
        // An addon with the same id is replaced and moves to the end of the list.
        saveAddons(current.filterNot { it.id == id } + addon)
        addon
    }

    suspend fun removeCustomAddonsByUrl(urls: List<String>): Boolean = RemoveCustomAddonsByUrl(urls, this)()

    suspend fun installedAddonsForSourceResolution(): List<Addon> =
        installedAddons.first()
            .filter { it.isEnabled && !it.url.isNullOrBlank() }

    /** The enabled stream addons, healthiest first (every stream addon is asked for every id). */
    fun getStreamAddons(addons: List<Addon>, type: String, imdbId: String): List<Addon> =
        addons.filter { it.isEnabled && it.type == com.zenvaria.tv.data.model.AddonType.STREAM }
            .sortedWith(AddonHealthBiasComparator(this))

    /**
     * The flag is set before the read, so a second call returns at once even while the first is
     * still loading. A failed read still leaves the flag set.
     */
    suspend fun ensureAddonHealthLoaded() {
        if (addonHealthLoaded) return
        addonHealthLoaded = true
        val stored = context.streamDataStore.data.first()[addonHealthKey] ?: return
        // A malformed stored map is ignored. Entries read from the store overwrite in-memory
        // entries with the same id.
        runCatching { gson.fromJson<Map<String, AddonRuntimeHealth>>(stored, AddonHealthMapType().type) }
            .getOrNull()?.let { addonHealth.putAll(it) }
    }

    /** Successes minus twice the failures: an addon that failed lately is asked after the others. */
    fun getAddonHealthBias(addonId: String): Int = addonHealth[addonId]?.let { it.successes - 2 * it.failures } ?: 0

    private fun recordAddonHealth(addonId: String, ok: Boolean) {
        addonHealth.compute(addonId) { _, h ->
            val old = h ?: AddonRuntimeHealth()
            // For example, 3 successes followed by 2 failures give a bias of 3 − 4 = −1. One more
            // success then gives 4 successes and 0 failures, a bias of 4. The cap keeps the bias
            // at 10 or below.
            if (ok) old.copy(successes = (old.successes + 1).coerceAtMost(10), failures = 0) else old.copy(failures = old.failures + 1)
        }
    }

    /**
     * Null parts are dropped. ("p1", "movie", "tt1") gives "p1:movie:tt1", and ("p1", "series",
     * "tt1", 2, 5) gives "p1:series:tt1:2:5".
     */
    fun streamCacheKey(profileId: String, type: String, imdbId: String, season: Int? = null, episode: Int? = null): String =
        listOfNotNull(profileId, type, imdbId, season?.toString(), episode?.toString()).joinToString(":")

    fun isStreamCacheFresh(cached: CachedStreamResult): Boolean =
        System.currentTimeMillis() - cached.cachedAtMs < STREAM_CACHE_TTL_MS

    /**
     * Blocking call, so callers wrap it in the IO dispatcher. A non-2xx reply gives null. An empty
     * body makes Gson return null, and malformed JSON throws.
     */
    private fun getJson(url: String): JsonObject? {
        val request = Request.Builder().url(url).get().build()
        return okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            gson.fromJson(response.body?.string().orEmpty(), JsonObject::class.java)
        }
    }

    private suspend fun fetchAddonStreams(addon: Addon, type: String, id: String): List<StreamSource> {
        val base = addon.url ?: return emptyList()
        val result = runCatching { withContext(Dispatchers.IO) { getJson("$base/stream/$type/$id.json") } }
        // Only a thrown exception counts as a failure. A non-2xx reply, which gives null, is
        // recorded as a success.
        recordAddonHealth(addon.id, result.isSuccess)
        // The whole map is saved after every request. A failed save is ignored, and the in-memory
        // health stays as it is.
        runCatching { context.streamDataStore.edit { it[addonHealthKey] = gson.toJson(HashMap(addonHealth)) } }
        // Throws the request's error to the caller only after its health has been recorded.
        val json = result.getOrThrow() ?: return emptyList()
        val streams = json.getAsJsonArray("streams") ?: return emptyList()
        // Entries that are not objects are skipped. The label joins name and title (or
        // description) with a newline and drops blank parts.
        return streams.mapNotNull { element ->
            val s = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val name = s.get("name")?.asString.orEmpty()
            val title = (s.get("title") ?: s.get("description"))?.asString.orEmpty()
            val hints = s.getAsJsonObject("behaviorHints")
            val label = listOf(name, title).filter { it.isNotBlank() }.joinToString("\n")
            // The quality is the first resolution found in the label: "Movie 4K HDR" gives "2160p"
            // and "1080P" gives "1080p". No match gives "". The size is searched only in the
            // title, for example "1.4 GB".
            StreamSource(
                source = label,
                addonId = addon.id,
                url = s.get("url")?.asString,
                quality = QUALITY_REGEX.find(label)?.value?.let { if (it.equals("4k", true)) "2160p" else it.lowercase() }.orEmpty(),
                size = SIZE_REGEX.find(title)?.value,
                infoHash = s.get("infoHash")?.asString,
                behaviorHints = hints?.let {
                    StreamBehaviorHints(
                        bingeGroup = it.get("bingeGroup")?.asString,
                        cached = it.get("cached")?.asBoolean,
                        notWebReady = it.get("notWebReady")?.asBoolean
                    )
                },
                subtitles = s.getAsJsonArray("subtitles")?.mapNotNull { sub ->
                    val o = sub.asJsonObject
                    // Subtitle entries without a URL are skipped. A missing id falls back to the
                    // URL.
                    val url = o.get("url")?.asString ?: return@mapNotNull null
                    Subtitle(id = o.get("id")?.asString ?: url, url = url, lang = o.get("lang")?.asString.orEmpty(), provider = addon.id)
                }.orEmpty()
            )
        }
    }

    suspend fun fetchMovieStreamsFromAddon(addon: Addon, imdbId: String): List<StreamSource> =
        fetchAddonStreams(addon, "movie", imdbId)

    suspend fun fetchEpisodeStreamsFromAddon(
        addon: Addon, imdbId: String, season: Int, episode: Int, tmdbId: Int?, tvdbId: Int?,
        genreIds: List<Int>, originalLanguage: String, title: String, airDate: String
    ): List<StreamSource> {
        // A Japanese animation is asked for in the Kitsu form anime addons know, when Kitsu maps it.
        val animeId = if (ANIMATION_GENRE in genreIds && originalLanguage == "ja") {
            // Both conditions must hold. When animeQuery returns null, the request falls back to
            // the IMDb episode form.
            animeQuery(tmdbId, tvdbId, title, imdbId, season, episode)
        } else null
        // For example, season 2 episode 5 asks for "tt1:2:5".
        return fetchAddonStreams(addon, "series", animeId ?: "$imdbId:$season:$episode")
    }

    /** Kitsu ids of anime episodes. */
    val animeMapper: AnimeMapper by lazy { AnimeMapper(com.zenvaria.tv.di.AppModule.provideKitsuApi(okHttpClient)) }

    /** Hides streams whose label matches one of the user's enabled quality filters (case-insensitive). */
    suspend fun applyQualityRegexFilters(streams: List<StreamSource>): List<StreamSource> {
        // A missing key or a failed read returns the streams unchanged.
        val json = runCatching { context.settingsDataStore.data.first()[qualityFiltersKey] }.getOrNull() ?: return streams
        val filters = runCatching {
            gson.fromJson<List<QualityFilterConfig>>(json, object : TypeToken<List<QualityFilterConfig>>() {}.type)
        }.getOrNull().orEmpty()
        // Disabled or blank patterns are dropped, and each invalid pattern is skipped on its own
        // without removing the others.
        val regexes = filters.filter { it.enabled && it.regexPattern.isNotBlank() }
            .mapNotNull { runCatching { Regex(it.regexPattern, RegexOption.IGNORE_CASE) }.getOrNull() }
        if (regexes.isEmpty()) return streams
        // A stream is removed when any pattern is found anywhere in its label or quality. For
        // example, the pattern "cam" removes a stream labelled "Movie CAM 720p".
        return streams.filterNot { s -> regexes.any { it.containsMatchIn(s.source) || it.containsMatchIn(s.quality) } }
    }

    fun resolveMovieStreamsProgressive(imdbId: String, title: String? = null, year: Int? = null, forceRefresh: Boolean = false): Flow<ProgressiveStreamResult> =
        channelFlow {
            // coroutineScope returns only after every child started by the body has finished.
            // awaitClose then keeps the flow open until the channel is closed or collection is
            // cancelled.
            coroutineScope { resolveMovieStreamsProgressiveBody(this, imdbId, forceRefresh, this@channelFlow) }
            awaitClose()
        }

    fun resolveEpisodeStreamsProgressive(
        imdbId: String, season: Int, episode: Int, tmdbId: Int? = null, fallbackTvdbId: Int? = null,
        genreIds: List<Int> = emptyList(), originalLanguage: String? = null, showTitle: String = "",
        episodeAirDate: String? = null, forceRefresh: Boolean = false
    ): Flow<ProgressiveStreamResult> = channelFlow {
        // The channelFlow's own scope is passed here, and a null language or air date becomes "".
        resolveEpisodeStreamsProgressive(
            this, imdbId, season, episode, forceRefresh, tmdbId, fallbackTvdbId, genreIds,
            originalLanguage.orEmpty(), showTitle, episodeAirDate.orEmpty()
        )
        awaitClose()
    }

    /**
     * Addon id and trimmed URL joined by "|". A null URL gives "id|".
     */
    fun resolvedStreamCacheKey(stream: StreamSource): String = "${stream.addonId}|${stream.url?.trim().orEmpty()}"

    /** Follows the stream URL's redirects (the probe), so playback starts at the final host. */
    suspend fun resolveStreamInternal(stream: StreamSource): StreamSource? {
        val url = stream.url?.trim().orEmpty()
        // A blank URL or a magnet link gives null.
        if (url.isBlank() || url.startsWith("magnet:", ignoreCase = true)) return null
        // Non-HTTP URLs are returned as they are, without a probe.
        if (!url.startsWith("http", ignoreCase = true)) return stream
        return runCatching {
            // The probe sends no extra headers. A success clears the host's failure count, a
            // failure adds one, and a failure returns null.
            withContext(Dispatchers.IO) { redirectedPlaybackUrl(url, emptyMap()) }
        }.onSuccess { host(url)?.let { hostFailures.remove(it) } }
            .onFailure { host(url)?.let { h -> hostFailures.merge(h, 1) { a, b -> a + b } } }
            .getOrNull()?.let { stream.copy(url = it) }
    }

    /** A resolved URL is reused for 10 minutes. */
    suspend fun resolveStreamForPlayback(stream: StreamSource): StreamSource? {
        val cached = resolvedStreamCache[resolvedStreamCacheKey(stream)]
        // An entry is reused until exactly 10 minutes after cachedAtMs. After that, or when there
        // is no entry, cacheResolvedStream supplies the result.
        if (cached != null && System.currentTimeMillis() - cached.cachedAtMs < RESOLVED_TTL_MS) return cached.stream
        return cacheResolvedStream(stream)
    }

    suspend fun prewarmStreamForPlayback(stream: StreamSource, allowNetworkWarmup: Boolean): StreamSource =
        if (allowNetworkWarmup) resolveStreamForPlayback(stream) ?: stream else stream

    suspend fun prewarmStreamsForPlayback(streams: List<StreamSource>, limit: Int, allowNetworkWarmup: Boolean): List<Result<StreamSource>> =
        coroutineScope { PrewarmStreamsForPlayback(streams, limit, this@StreamRepository, allowNetworkWarmup)(this) }

    /** 100 per failed probe of the stream's host, so streams on failing hosts sort later. */
    fun getPlaybackHostHealthPenalty(stream: StreamSource): Int = host(stream.url)?.let { hostFailures[it] }?.times(100) ?: 0

    /**
     * An unparsable URI or one without a host gives null, so that stream neither records failures
     * nor receives a penalty.
     */
    private fun host(url: String?): String? = url?.let { runCatching { java.net.URI(it.trim()).host }.getOrNull() }

    /** Subtitles of the addons that serve them for the title ("series" ids are imdbId:season:episode). */
    suspend fun fetchSubtitlesForSelectedStream(
        mediaType: MediaType, imdbId: String?, season: Int?, episode: Int?, stream: StreamSource?
    ): List<Subtitle> {
        // A blank IMDb id returns before any network call.
        if (imdbId.isNullOrBlank()) return emptyList()
        val type = if (mediaType == MediaType.TV) "series" else "movie"
        // A TV title missing its season or episode is asked for with the plain IMDb id.
        val id = if (mediaType == MediaType.TV && season != null && episode != null) "$imdbId:$season:$episode" else imdbId
        val addons = installedAddonsForSourceResolution()
        val fromStream = stream?.subtitles.orEmpty()
        // Addons are asked one after another. Any error from an addon, or a non-2xx reply, gives
        // nothing for that addon only.
        val fetched = addons.flatMap { addon ->
            val base = addon.url ?: return@flatMap emptyList()
            runCatching {
                val json = withContext(Dispatchers.IO) { getJson("$base/subtitles/$type/$id.json") }
                gson.fromJson(json, StremioSubtitleResponse::class.java)?.subtitles.orEmpty().mapNotNull { s ->
                    val url = s.url ?: return@mapNotNull null
                    Subtitle(id = s.id ?: url, url = url, lang = s.lang.orEmpty(), provider = addon.id)
                }
            }.getOrDefault(emptyList())
        }
        // The stream's own subtitles come first, so distinctBy keeps them over fetched ones with
        // the same URL.
        return (fromStream + fetched).distinctBy { it.url }
    }

    /**
     * A missing season or episode becomes 0. For example, a film with TMDB id 42 gives
     * "last_good_playback_MOVIE_42_0_0" before the profile prefixing.
     */
    fun lastGoodPlaybackKey(mediaType: MediaType, tmdbId: Int, season: Int?, episode: Int?): Preferences.Key<String> =
        profileManager.profileStringKey("last_good_playback_${mediaType.name}_${tmdbId}_${season ?: 0}_${episode ?: 0}")

    /** The paired home servers' copies of a film, within [timeout] ms. */
    suspend fun resolveMovieHomeServerSources(imdbId: String, title: String, year: Int?, tmdbId: Int?, timeout: Long): List<StreamSource> =
        movieHomeServerSourcesTimeout(timeout, imdbId, title, year, tmdbId)

    /** The paired home servers' copies of an episode, within [timeout] ms. */
    suspend fun resolveEpisodeHomeServerSources(
        imdbId: String, season: Int, episode: Int, title: String, tmdbId: Int?, fallbackTvdbId: Int?, timeout: Long,
    ): List<StreamSource> = ResolveEpisodeHomeServerSourcesWithTimeout(timeout, this, imdbId, title, season, episode, tmdbId, fallbackTvdbId)()

    /** The Xtream accounts' copies of a film, within [timeout] ms (clamped to 0.5–90 s). */
    suspend fun resolveMovieVodSources(title: String, year: Int?, imdbId: String?, tmdbId: Int?, timeout: Long): List<StreamSource> =
        movieVodSourcesWithTimeout(timeout, title, year, imdbId, tmdbId)

    /** The Xtream accounts' copies of an episode, within [timeout] ms (clamped to 0.5–90 s). */
    suspend fun resolveEpisodeVodSources(title: String, season: Int, episode: Int, imdbId: String?, tmdbId: Int?, timeout: Long): List<StreamSource> =
        episodeVodSourcesTimeout(timeout, title, season, episode, imdbId, tmdbId)

    /** Loads the Xtream series' episode lists for a show before its sources are asked for. */
    suspend fun prefetchSeriesVodInfo(imdbId: String?, requestedTitle: String, preferredTitleId: Int) =
        iptvRepository.prefetchSeriesVodInfo(requestedTitle, preferredTitleId)

    /** Resolves one episode's VOD sources ahead, so the source list finds them cached. */
    suspend fun prefetchEpisodeVod(imdbId: String?, season: Int, episode: Int, requestedTitle: String, preferredTitleId: Int) {
        // The timeout is fixed at 45 s, preferredTitleId fills the tmdbId position, and the
        // returned list is discarded.
        episodeVodSourcesTimeout(45_000L, requestedTitle, season, episode, imdbId, preferredTitleId)
    }

    private companion object {
        /**
         * 30 minutes, or 1,800,000 ms.
         */
        const val STREAM_CACHE_TTL_MS = 30 * 60 * 1000L
        /**
         * 10 minutes, or 600,000 ms.
         */
        const val RESOLVED_TTL_MS = 10 * 60 * 1000L
        const val ANIMATION_GENRE = 16
        /**
         * Word boundaries are required on both sides, so "1080p" inside "1080p60" does not match.
         */
        val QUALITY_REGEX = Regex("(?i)\\b(2160p|4k|1440p|1080p|720p|576p|480p|360p)\\b")
        /**
         * Matches sizes such as "2.5 GB", "700MiB" or "1,4 GB". Only G or M units are accepted.
         */
        val SIZE_REGEX = Regex("(?i)\\d+(?:[.,]\\d+)?\\s*[GM]i?B")
    }

}
