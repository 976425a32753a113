/*
 * Keeps the active profile's Trakt login and local watch data in the settings DataStore under
 * profile-scoped keys, and calls Trakt and TMDB for the rest. Most Trakt calls start with
 * authorization(), which returns the bearer header and also reloads clientId and clientSecret into
 * shared fields that the call then reads, so that order matters. Authenticated calls go through
 * traktCallWithAuthRetry, which on a 401 refreshes the token once and writes the new header into a
 * one-element array, so later calls given the same array use it. Local lists are JSON strings that
 * are decoded and rewritten inside a single DataStore edit, and the in-memory continue-watching
 * cache is trimmed under its own lock.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.api.TmdbApi
import com.zenvaria.tv.data.api.TmdbSeasonDetails
import com.zenvaria.tv.data.api.TraktDeviceCode
import com.zenvaria.tv.data.api.TraktEpisode
import com.zenvaria.tv.data.api.TraktHiddenItem
import com.zenvaria.tv.data.api.TraktHistoryBody
import com.zenvaria.tv.data.api.TraktHistoryEpisodeNumber
import com.zenvaria.tv.data.api.TraktHistorySeason
import com.zenvaria.tv.data.api.TraktHistoryShowWithSeasons
import com.zenvaria.tv.data.api.TraktIds
import com.zenvaria.tv.data.api.TraktMovieId
import com.zenvaria.tv.data.api.TraktApi
import com.zenvaria.tv.data.api.TraktPlaybackItem
import com.zenvaria.tv.data.api.TraktScrobbleBody
import com.zenvaria.tv.data.api.TraktToken
import com.zenvaria.tv.data.api.TraktWatchlistBody
import com.zenvaria.tv.data.api.TraktWatchlistItem
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.Constants
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Trakt account data of the active profile: the device login (tokens stored per profile), scrobbles,
 * the continue-watching row built from watched shows and paused playback, the watchlist and the
 * watched state of episodes. Continue-watching entries are cached per profile under
 * "<type>:<tmdbId>" keys.
 */
@Singleton
class TraktRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    val traktApi: TraktApi,
    val tmdbApi: TmdbApi,
    private val profileManager: ProfileManager,
    val watchlistHttpClient: OkHttpClient,
    private val syncService: dagger.Lazy<TraktSyncService>,
) {
    /**
     * Every access shown here locks on the map itself; the removal code expects keys shaped like
     * "MOVIE:<id>" or "TV:<id>:<season>:<episode>".
     */
    internal val continueWatchingCache = mutableMapOf<String, Any>()
    /**
     * One Gson instance shared by every JSON string kept in preferences: local lists, watched
     * snapshots and the dismissed map.
     */
    val gson = Gson()
    val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** The user's client credentials (settings USER_TRAKT_CLIENT_ID/SECRET), read before each call. */
    @Volatile var clientId: String = ""
    /**
     * Both fields are overwritten on each authorization() call and are empty when the setting is
     * missing, so a call that skips authorization() sends whatever was loaded last.
     */
    @Volatile var clientSecret: String = ""

    /** True while the active profile has a stored access token. */
    val isConnected: Flow<Boolean> get() = TraktConnectedFlow(context.settingsDataStore.data, this)

    /**
     * totalPages is null when unknown; getWatchlist then treats the list as one page, and it stops
     * paging at the first page with success false.
     */
    class WatchlistPageResult(val items: List<TraktWatchlistItem>, val totalPages: Int?, val success: Boolean)

    /** A profile's Trakt token as carried in the cloud payload. */
    data class CloudTraktToken(val accessToken: String, val refreshToken: String?, val expiresAt: Long)

    /**
     * Keys are built anew on each call, so reads and writes use the key the profile manager gives
     * at that moment.
     */
    fun accessTokenKey(): Preferences.Key<String> = profileManager.profileStringKey("trakt_access_token")
    fun refreshTokenKey(): Preferences.Key<String> = profileManager.profileStringKey("trakt_refresh_token")
    /**
     * Holds a JSON map from entry key to the dismissal time in epoch milliseconds.
     */
    fun dismissedContinueWatchingKey(): Preferences.Key<String> = profileManager.profileStringKey("trakt_cw_dismissed")
    /**
     * Holds a JSON list of movie ids, read through decodeInts.
     */
    fun localWatchedMoviesKey(): Preferences.Key<String> = profileManager.profileStringKey("local_watched_movies")
    /**
     * Holds a JSON list of "show_tmdb:<id>:<season>:<episode>" strings.
     */
    fun localWatchedEpisodesKey(): Preferences.Key<String> = profileManager.profileStringKey("local_watched_episodes")
    /**
     * Holds a JSON list of ContinueWatchingItem, with the most recently saved entry first.
     */
    fun localContinueWatchingKey(): Preferences.Key<String> = profileManager.profileStringKey("local_continue_watching")

    /** "Bearer <token>" of the active profile, or null when not connected; loads the client credentials. */
    internal suspend fun authorization(): String? {
        // The returned id is unused; the call runs before any profile-scoped key is read.
        profileManager.getProfileId()
        // A single snapshot, so the credentials and the token come from the same state.
        val prefs = context.settingsDataStore.data.first()
        clientId = prefs[USER_TRAKT_CLIENT_ID].orEmpty()
        clientSecret = prefs[USER_TRAKT_CLIENT_SECRET].orEmpty()
        // A blank stored token counts as not connected; a stored "abc" yields "Bearer abc".
        return prefs[accessTokenKey()]?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
    }

    /**
     * Also reloads the client credentials as a side effect.
     */
    suspend fun hasTrakt(): Boolean = authorization() != null

    // --- Device login ---

    suspend fun getDeviceCode(): TraktDeviceCode {
        // Called only to load clientId; its result is ignored, so a device code can be requested
        // before any token exists.
        authorization()
        return traktApi.getDeviceCode(mapOf("client_id" to clientId))
    }

    /**
     * One poll for the device code's token, through the token proxy when one is set. False while the
     * user has not approved the code yet; true once the token is stored for the active profile.
     */
    suspend fun pollForToken(deviceCode: String): Boolean {
        // Loads the credentials that both branches send.
        authorization()
        val token = try {
            if (Constants.TRAKT_PROXY_URL.isNotBlank()) {
                val payload = JSONObject().put("code", deviceCode).put("client_id", clientId).put("client_secret", clientSecret)
                // The proxy request runs on the IO dispatcher.
                withContext(Dispatchers.IO) { requestTraktTokenViaProxy("/oauth/device/token", payload) }
            } else {
                pollTokenOnce(deviceCode)
            }
        } catch (e: IllegalStateException) {
            // Through the proxy, a code not yet approved arrives as this exception message; any
            // other message, such as an expired code, is rethrown.
            if (e.message == "authorization_pending") return false
            throw e
        } catch (e: HttpException) {
            // The direct API reports a pending code as HTTP 400; every other status is rethrown.
            if (e.code() == 400) return false
            throw e
        }
        // Reached only with a token in hand, so a pending poll never writes to storage.
        saveToken(token)
        return true
    }

    private suspend fun saveToken(token: TraktToken) {
        context.settingsDataStore.edit { prefs ->
            prefs[accessTokenKey()] = token.accessToken
            // With no refresh token in the reply, the old one is removed so that
            // traktCallWithAuthRetry cannot use a refresh token left over from an earlier login.
            token.refreshToken?.let { prefs[refreshTokenKey()] = it } ?: prefs.remove(refreshTokenKey())
        }
    }

    /** Forgets the active profile's tokens and cached Trakt data. */
    suspend fun disconnect() {
        profileManager.getProfileId()
        // Only the tokens go; client credentials, dismissed entries and the local lists stay.
        context.settingsDataStore.edit { prefs ->
            prefs.remove(accessTokenKey())
            prefs.remove(refreshTokenKey())
        }
        // The in-memory cache is cleared after the tokens are removed.
        clearAllProfileCaches()
    }

    /** The error text of a proxy reply (error_description, error or message), else [fallback]. */
    fun parseTraktProxyError(body: String, fallback: String): String {
        // A body that is not a JSON object, such as an HTML error page, gives the fallback.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return fallback
        // The first non-blank field wins in this order; {"error":"invalid_grant","message":"x"}
        // gives "invalid_grant". A missing field reads as "" and is skipped.
        return listOf("error_description", "error", "message").firstNotNullOfOrNull { name ->
            json.optString(name).takeIf { it.isNotBlank() }
        } ?: fallback
    }

    /**
     * Runs [block] with the token in authHolder[0]; on a 401 the token is refreshed through the proxy,
     * stored, put in authHolder and the call is tried once more.
     */
    suspend fun <T> traktCallWithAuthRetry(authHolder: Array<String>, label: String, block: suspend (String) -> T): T =
        try {
            // The caller's array is read here, so a token refreshed earlier with the same array is
            // reused.
            block(authHolder[0])
        } catch (e: HttpException) {
            // Only a 401 leads to a refresh; every other HTTP error propagates unchanged.
            if (e.code() != 401) throw e
            // Without a stored refresh token the original 401 is rethrown.
            val refresh = context.settingsDataStore.data.first()[refreshTokenKey()] ?: throw e
            System.err.println("TraktRepo: $label got 401, refreshing token")
            // Uses the clientId and clientSecret loaded by the last authorization() call.
            val payload = JSONObject().put("refresh_token", refresh).put("client_id", clientId)
                .put("client_secret", clientSecret).put("grant_type", "refresh_token")
            val token = withContext(Dispatchers.IO) { requestTraktTokenViaProxy("/oauth/token", payload) }
            // Saved before the retry, so later authorization() calls read the new token.
            saveToken(token)
            authHolder[0] = "Bearer ${token.accessToken}"
            // Only one retry: an error from this second call, including another 401, propagates.
            block(authHolder[0])
        }

    // --- Scrobble ---

    private fun scrobbleBody(mediaType: MediaType, mediaId: Int, progress: Float, season: Int?, episode: Int?): TraktScrobbleBody? =
        when (mediaType) {
            // A movie needs only its id.
            MediaType.MOVIE -> TraktScrobbleBody(movie = TraktMovieId(TraktIds(tmdb = mediaId)), progress = progress)
            // A TV item without both season and episode gives null, and scrobble then sends
            // nothing.
            MediaType.TV -> if (season == null || episode == null) null else TraktScrobbleBody(
                show = TraktMovieId(TraktIds(tmdb = mediaId)), episode = TraktEpisode(season, episode), progress = progress
            )
        }

    private suspend fun scrobble(action: String, mediaType: MediaType, mediaId: Int, progress: Float, season: Int?, episode: Int?) {
        // Returns without a call when Trakt is not connected.
        val auth = authorization() ?: return
        // Progress is clamped, so 130f is sent as 100f and -5f as 0f.
        val body = scrobbleBody(mediaType, mediaId, progress.coerceIn(0f, 100f), season, episode) ?: return
        // The same "2" is passed as the API version on every Trakt call in this class.
        traktCallWithAuthRetry(arrayOf(auth), "scrobble $action") { token -> traktApi.scrobble(token, clientId, "2", action, body) }
    }

    /**
     * The three scrobble entry points differ only in the action string they pass.
     */
    suspend fun scrobbleStart(mediaType: MediaType, mediaId: Int, progress: Float, seasonNumber: Int?, episodeNumber: Int?) =
        scrobble("start", mediaType, mediaId, progress, seasonNumber, episodeNumber)

    suspend fun scrobblePauseImmediate(mediaType: MediaType, mediaId: Int, progress: Float, seasonNumber: Int?, episodeNumber: Int?) =
        scrobble("pause", mediaType, mediaId, progress, seasonNumber, episodeNumber)

    suspend fun scrobbleStop(mediaType: MediaType, mediaId: Int, progress: Float, seasonNumber: Int?, episodeNumber: Int?) =
        scrobble("stop", mediaType, mediaId, progress, seasonNumber, episodeNumber)

    // --- Continue watching ---

    suspend fun getAllPlaybackProgress(auth: String): List<TraktPlaybackItem> =
        pagedTrakt { page -> traktApi.getPlaybackProgress(auth, clientId, "2", null, page, 100) }

    /**
     * Shows hidden from Trakt's watched progress; getContinueWatching leaves them out of the row.
     */
    suspend fun getAllHiddenProgressShows(auth: String): List<TraktHiddenItem> =
        pagedTrakt { page -> traktApi.getHiddenItems(auth, clientId, "2", "progress_watched", "show", page, 100) }

    /**
     * The second hidden section that getContinueWatching combines with the first.
     */
    suspend fun getAllHiddenProgressResetShows(auth: String): List<TraktHiddenItem> =
        pagedTrakt { page -> traktApi.getHiddenItems(auth, clientId, "2", "progress_watched_reset", "show", page, 100) }

    /** Pages of 100 until a short page; at most 20 pages. */
    private suspend fun <T> pagedTrakt(fetch: suspend (Int) -> List<T>): List<T> {
        val all = mutableListOf<T>()
        // Capped at 20 pages, so at most 2000 items.
        for (page in 1..20) {
            val items = fetch(page)
            all += items
            // A short page ends paging; when the last page holds exactly 100 items, one more
            // request returns an empty page.
            if (items.size < 100) break
        }
        return all
    }

    /**
     * Null or negative minutes give 0; 45 gives 2700.
     */
    fun runtimeMinutesToSeconds(minutes: Int?): Long = (minutes ?: 0).coerceAtLeast(0) * 60L

    /**
     * 135 gives "2h 15m", 60 gives "1h 0m" and 45 gives "45m".
     */
    fun formatRuntime(minutes: Int): String = if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"

    /**
     * Null or malformed JSON gives a new empty mutable map, so callers can always write to the
     * result.
     */
    fun parseDismissedMap(json: String?): MutableMap<String, Long> =
        runCatching { gson.fromJson<MutableMap<String, Long>>(json, object : TypeToken<MutableMap<String, Long>>() {}.type) }
            .getOrNull() ?: mutableMapOf()

    /**
     * The inverse of parseDismissedMap.
     */
    fun encodeDismissedMap(map: Map<String, Long>): String = gson.toJson(map)

    suspend fun enrichLocalContinueWatchingItem(
        item: ContinueWatchingItem,
        seasonCache: ConcurrentHashMap<Pair<Int, Int>, Deferred<TmdbSeasonDetails?>>
    ): ContinueWatchingItem = coroutineScope {
        // When enrichment yields null, the original item is kept.
        EnrichLocalContinueWatchingItem(item, this@TraktRepository, seasonCache).invoke(this) ?: item
    }

    /**
     * The continue-watching row: local entries first, then paused Trakt playback and the next
     * episodes of watched shows, minus hidden and dismissed shows, newest activity first, enriched
     * through TMDB.
     */
    suspend fun getContinueWatching(limit: Int = 20): List<ContinueWatchingItem> = coroutineScope {
        // Local entries are enriched before any Trakt call; without a connection only these are
        // returned, cut to limit.
        val local = enrichContinueWatchingItems(getLocalContinueWatching())
        val auth = authorization() ?: return@coroutineScope local.take(limit)
        // One array shared by the parallel fetches, so a refresh inside one is seen by calls that
        // read it later.
        val holder = arrayOf(auth)
        // The four fetches run concurrently; if any throws, the whole coroutineScope fails.
        val watchedDeferred = async { fetchWatchedShows(this@TraktRepository, holder) }
        val playbackDeferred = async { fetchPlaybackProgress(this@TraktRepository, holder) }
        val hiddenDeferred = async { fetchHiddenShows(holder) }
        val hiddenResetDeferred = async { fetchHiddenResetShows(holder) }
        // Ids from both hidden lists, with entries lacking a TMDB id dropped.
        val hidden = (hiddenDeferred.await() + hiddenResetDeferred.await()).mapNotNull { it.show?.ids?.tmdb }.toSet()
        val dismissed = parseDismissedMap(context.settingsDataStore.data.first()[dismissedContinueWatchingKey()])
        // Each local entry blocks both its own key() and the title-wide "<mediaType>:<id>" key, so
        // Trakt entries for a title already in the local row are skipped.
        val processed = local.flatMap { listOf(it.key(), "${it.mediaType}:${it.id}") }.toMutableSet()
        val candidates = mutableListOf<ContinueWatchingCandidate>()
        // Paused playback is processed before watched shows, so a paused entry takes the key
        // first.
        for (playback in playbackDeferred.await()) {
            val candidate = playbackCandidate(playback) ?: continue
            // The hidden set applies only to TV items.
            if (candidate.item.mediaType == MediaType.TV && candidate.item.id in hidden) continue
            // add returns false for a key already seen, which drops duplicates such as a second
            // paused entry for the same episode.
            if (processed.add(candidate.item.key())) {
                // The title-wide key is recorded as well, and the watched-show pass below receives
                // the same processed set.
                processed += "${candidate.item.mediaType}:${candidate.item.id}"
                candidates += candidate
            }
        }
        // One semaphore for all per-show candidate jobs below.
        val semaphore = Semaphore(5)
        // Shows are ordered by LastWatchedAtComparator, and hidden shows are removed before any
        // candidate is built.
        val watched = watchedDeferred.await().sortedWith(LastWatchedAtComparator<Any>())
            .filter { it.show.ids.tmdb !in hidden }
        // One async job per show; shows that yield no candidate return null and are dropped.
        candidates += watched.map { show ->
            async { continueWatchingCandidate(semaphore, show, false, processed, this@TraktRepository, holder) }
        }.awaitAll().filterNotNull()
        val visible = candidates.filter { candidate ->
            val at = candidate.lastActivityAt
            // The later of the entry and title dismissals counts: with 1000 for the episode key
            // and 2000 for the title key, dismissedAt is 2000, and an entry whose activity is at
            // 1500 stays hidden. -1 marks no dismissal.
            val dismissedAt = maxOf(dismissed[candidate.item.key()] ?: -1L, dismissed["${candidate.item.mediaType}:${candidate.item.id}"] ?: -1L)
            dismissedAt < 0 || at > dismissedAt
        }.sortedWith(LastActivityAtComparator<Any>())
        (local + hydrateTopCandidates(visible.take(limit))).take(limit)
    }

    private fun playbackCandidate(playback: TraktPlaybackItem): ContinueWatchingCandidate? {
        // An episode counts only when the show is present too; otherwise the movie branch runs and
        // returns null when there is no movie.
        val isEpisode = playback.episode != null && playback.show != null
        val tmdbId = (if (isEpisode) playback.show?.ids?.tmdb else playback.movie?.ids?.tmdb) ?: return null
        val title = (if (isEpisode) playback.show?.title else playback.movie?.title).orEmpty()
        // A missing year becomes "".
        val year = (if (isEpisode) playback.show?.year else playback.movie?.year)?.toString() ?: ""
        // A missing or unparsable pausedAt gives 0.
        val pausedMs = runCatching { Instant.parse(playback.pausedAt).toEpochMilli() }.getOrDefault(0L)
        // Progress is truncated and capped at 99, so 99.7 shows as 99 and a paused entry never
        // reads as finished.
        val item = ContinueWatchingItem(
            tmdbId, title, if (isEpisode) MediaType.TV else MediaType.MOVIE, playback.progress.toInt().coerceIn(0, 99),
            0L, 0L, playback.episode?.season, playback.episode?.number, playback.episode?.title,
            null, null, null, null, null, year, null, false, null, playback.id, playback.show?.ids?.trakt,
            playback.pausedAt, pausedMs, 0, 0
        )
        // A null pausedAt becomes an empty activity string.
        return ContinueWatchingCandidate(item, playback.pausedAt ?: "")
    }

    /** Hides an entry (and its show) from the row until newer activity appears. */
    suspend fun dismissContinueWatching(item: ContinueWatchingItem) {
        profileManager.getProfileId()
        // The dismissal and the removal from the local row happen in one edit, so both are written
        // together.
        context.settingsDataStore.edit { prefs ->
            dismissContinueWatchingEdit(item.key(), System.currentTimeMillis(), "${item.mediaType}:${item.id}", prefs)
            // Every local entry of the title goes, whatever its episode.
            val remaining = decodeLocal(prefs[localContinueWatchingKey()]).filterNot { it.id == item.id && it.mediaType == item.mediaType }
            setLocalContinueWatchingJson(prefs, gson.toJson(remaining))
        }
        // The in-memory cache is trimmed only after the stored data has changed.
        removeFromContinueWatchingCache(item.id, item.season, item.episode)
    }

    /**
     * Null or malformed JSON gives an empty list.
     */
    private fun decodeLocal(json: String?): List<ContinueWatchingItem> =
        runCatching { gson.fromJson<List<ContinueWatchingItem>>(json, object : TypeToken<List<ContinueWatchingItem>>() {}.type) }
            .getOrNull().orEmpty()

    suspend fun getLocalContinueWatching(): List<ContinueWatchingItem> {
        profileManager.getProfileId()
        // The chained comparators order by progress, then resume position, then updatedAtMs, and
        // the reversal makes the order descending.
        return decodeLocal(context.settingsDataStore.data.first()[localContinueWatchingKey()])
            .sortedWith(ProgressComparator<Any>(ResumePositionComparator<Any>(UpdatedAtMsComparator<Any>())).reversed())
    }

    /** Stores the title's progress in the local row; one entry per title (a show keeps its latest episode). */
    suspend fun saveLocalContinueWatching(
        mediaType: MediaType,
        mediaId: Int,
        title: String,
        posterPath: String?,
        backdropPath: String?,
        seasonNumber: Int?,
        episodeNumber: Int?,
        episodeTitle: String?,
        progress: Int,
        positionSeconds: Long,
        durationSeconds: Long,
        streamKey: String? = null,
        streamAddonId: String? = null,
        streamTitle: String? = null,
        year: String = ""
    ) {
        profileManager.getProfileId()
        // updatedAtMs is set to now; Trakt-only fields stay null or 0.
        val item = ContinueWatchingItem(
            mediaId, title, mediaType, progress, positionSeconds, durationSeconds, seasonNumber, episodeNumber, episodeTitle,
            posterPath, backdropPath, null, null, streamKey, year, streamAddonId, false, streamTitle, null, null, null,
            System.currentTimeMillis(), 0, 0
        )
        context.settingsDataStore.edit { prefs ->
            val others = decodeLocal(prefs[localContinueWatchingKey()]).filterNot { it.id == mediaId && it.mediaType == mediaType }
            // The new entry goes first and any other entry for the same title is dropped, so a
            // show keeps only the episode saved most recently.
            setLocalContinueWatchingJson(prefs, gson.toJson(listOf(item) + others))
        }
    }

    fun removeFromContinueWatchingCache(mediaId: Int, season: Int?, episode: Int?) {
        synchronized(continueWatchingCache) {
            // For id 42 this removes "MOVIE:42" and every "TV:42:…" key, but not "TV:420:1:1",
            // because of the trailing colon. A movie and a show sharing an id are both cleared.
            continueWatchingCache.keys.removeAll { it == "TV:$mediaId:$season:$episode" || it == "MOVIE:$mediaId" || it.startsWith("TV:$mediaId:") }
        }
    }

    /** Removes the paused-playback entries of one episode from Trakt. */
    suspend fun deletePlaybackForEpisode(showTmdbId: Int, season: Int, episode: Int) =
        deletePlayback { it.show?.ids?.tmdb == showTmdbId && it.episode?.season == season && it.episode.number == episode }

    /**
     * For a movie, only that movie's entry matches; otherwise every paused episode of the show
     * matches.
     */
    suspend fun deletePlaybackForContent(tmdbId: Int, mediaType: MediaType) =
        deletePlayback { if (mediaType == MediaType.MOVIE) it.movie?.ids?.tmdb == tmdbId else it.show?.ids?.tmdb == tmdbId }

    private suspend fun deletePlayback(match: (TraktPlaybackItem) -> Boolean) {
        // Nothing is fetched or deleted when Trakt is not connected.
        val holder = arrayOf(authorization() ?: return)
        // The full playback list is fetched, then filtered locally.
        val items = fetchPlaybackProgress(this, holder)
        // Deletes run one after another, sharing the holder; the first failure stops the remaining
        // deletes.
        items.filter(match).forEach { playback ->
            traktCallWithAuthRetry(holder, "remove playback") { token -> syncService.get().removePlaybackItem(token, playback.id) }
        }
    }

    // --- Watched state ---

    private fun episodeHistory(tmdbId: Int, season: Int, episodes: List<Int>) = TraktHistoryBody(
        shows = listOf(TraktHistoryShowWithSeasons(TraktIds(tmdb = tmdbId), listOf(TraktHistorySeason(season, episodes.map { TraktHistoryEpisodeNumber(it) }))))
    )

    /** Marks the episode watched locally, in the cloud account (when signed in) and on Trakt (when connected). */
    suspend fun markEpisodeWatched(showTmdbId: Int, season: Int, episode: Int) {
        // The local snapshot is written first, so it holds even if the cloud or Trakt steps fail.
        markEpisodeWatchedWithoutTraktSync(showTmdbId, season, episode)
        // Cloud errors, such as not being signed in, are swallowed.
        runCatching { syncService.get().markEpisodeWatched(showTmdbId, season, episode) }
        // Without a Trakt connection the local and cloud marks are all that happen.
        val auth = authorization() ?: return
        traktCallWithAuthRetry(arrayOf(auth), "add history") { token ->
            traktApi.addToHistory(token, clientId, "2", episodeHistory(showTmdbId, season, listOf(episode)))
        }
    }

    /**
     * A season's episodes join (or leave) Trakt's history in one call; false when Trakt is not
     * connected. Watched episodes are marked in the cloud account too.
     */
    suspend fun syncSeasonWatched(showTmdbId: Int, season: Int, episodes: List<Int>, watched: Boolean): Boolean {
        // Only watched seasons touch the cloud account, and the local snapshot is not changed
        // here.
        if (watched) episodes.forEach { runCatching { syncService.get().markEpisodeWatched(showTmdbId, season, it) } }
        val auth = authorization() ?: return false
        // The whole episode list goes in one history call.
        traktCallWithAuthRetry(arrayOf(auth), if (watched) "add history" else "remove history") { token ->
            if (watched) traktApi.addToHistory(token, clientId, "2", episodeHistory(showTmdbId, season, episodes))
            else traktApi.removeFromHistory(token, clientId, "2", episodeHistory(showTmdbId, season, episodes))
        }
        // True only after the Trakt call succeeds; its exceptions propagate to the caller.
        return true
    }

    /** Marks the episode watched in this profile's local snapshot only. */
    suspend fun markEpisodeWatchedWithoutTraktSync(showTmdbId: Int, season: Int, episode: Int) {
        profileManager.getProfileId()
        context.settingsDataStore.edit { prefs ->
            val episodes = decodeStrings(prefs[localWatchedEpisodesKey()]) + "show_tmdb:$showTmdbId:$season:$episode"
            // distinct drops the duplicate when the episode was already marked; the movie list is
            // written back unchanged next to it.
            persistLocalWatchedSnapshotForCurrentProfile(prefs, decodeInts(prefs[localWatchedMoviesKey()]), episodes.distinct())
        }
    }

    suspend fun markEpisodeUnwatched(showTmdbId: Int, season: Int, episode: Int, syncTrakt: Boolean = true) {
        profileManager.getProfileId()
        context.settingsDataStore.edit { prefs ->
            val episodes = decodeStrings(prefs[localWatchedEpisodesKey()]) - "show_tmdb:$showTmdbId:$season:$episode"
            persistLocalWatchedSnapshotForCurrentProfile(prefs, decodeInts(prefs[localWatchedMoviesKey()]), episodes)
        }
        // Cloud errors are ignored.
        runCatching { syncService.get().markEpisodeUnwatched(showTmdbId, season, episode) }
        // With syncTrakt false, only the local and cloud changes are made.
        if (!syncTrakt) return
        val auth = authorization() ?: return
        traktCallWithAuthRetry(arrayOf(auth), "remove history") { token ->
            traktApi.removeFromHistory(token, clientId, "2", episodeHistory(showTmdbId, season, listOf(episode)))
        }
    }

    /** Keys "show_tmdb:<id>:<s>:<e>" of the show's watched episodes: Trakt, the cloud account and the local snapshot. */
    suspend fun getWatchedEpisodesForShow(showTmdbId: Int): Set<String> {
        // Read before the local data; null means only local and cloud keys are returned.
        val auth = authorization()
        // The trailing colon in the prefix keeps show 12 from matching show 123; a failed cloud
        // lookup adds nothing.
        val local = decodeStrings(context.settingsDataStore.data.first()[localWatchedEpisodesKey()])
            .filter { it.startsWith("show_tmdb:$showTmdbId:") } +
            runCatching { syncService.get().getWatchedEpisodesForShow(showTmdbId) }.getOrDefault(emptySet())
        if (auth == null) return local.toSet()
        // Every watched show is fetched and then filtered to this one.
        val shows = fetchWatchedShows(this, arrayOf(auth)).filter { it.show.ids.tmdb == showTmdbId }
        // The union of the sets merges keys found in more than one source.
        return local.toSet() + shows.flatMap { show ->
            show.seasons.orEmpty().flatMap { season -> season.episodes.orEmpty().map { "show_tmdb:$showTmdbId:${season.number}:${it.number}" } }
        }
    }

    /**
     * Null or malformed JSON gives an empty list.
     */
    private fun decodeStrings(json: String?): List<String> =
        runCatching { gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) }.getOrNull().orEmpty()

    /**
     * Null or malformed JSON gives an empty list.
     */
    private fun decodeInts(json: String?): List<Int> =
        runCatching { gson.fromJson<List<Int>>(json, object : TypeToken<List<Int>>() {}.type) }.getOrNull().orEmpty()

    // --- Watchlist ---

    /** The whole Trakt watchlist, newest listed first, hydrated through TMDB. */
    suspend fun getWatchlist(): List<MediaItem> {
        // Not connected gives an empty list.
        val auth = authorization() ?: return emptyList()
        val items = mutableListOf<TraktWatchlistItem>()
        var page = 1
        // Capped at 50 pages of 100, so at most 5000 items.
        while (page <= 50) {
            val result = withContext(Dispatchers.IO) { fetchWatchlistPageRaw(null, null, page, 100, auth) }
            // A failed page ends paging but keeps the pages already read.
            if (!result.success) break
            items += result.items
            // Stops on the last reported page, after one page when totalPages is null, or on an
            // empty page.
            if (page >= (result.totalPages ?: 1) || result.items.isEmpty()) break
            page++
        }
        // Items are sorted by listing time, then hydrated with at most five at once, going by the
        // semaphore's size.
        return hydrateWatchlistItems(items.sortedWith(WatchlistListedAtComparator()), Semaphore(5))
    }

    /** A watchlist entry as a MediaItem: TMDB art when the lookup works, else Trakt's title and year. */
    suspend fun hydrateWatchlistItem(item: TraktWatchlistItem, index: Int): MediaItem? {
        // When both show and movie are present, the show wins.
        val isShow = item.show != null
        // An entry without a TMDB id yields null.
        val tmdbId = (item.show?.ids?.tmdb ?: item.movie?.ids?.tmdb) ?: return null
        // A missing or unparsable listedAt leaves addedAt null.
        val addedAt = runCatching { Instant.parse(item.listedAt).toEpochMilli() }.getOrNull()
        val base = MediaItem(
            id = tmdbId,
            title = (item.show?.title ?: item.movie?.title).orEmpty(),
            mediaType = if (isShow) MediaType.TV else MediaType.MOVIE,
            year = (item.show?.year ?: item.movie?.year)?.toString() ?: "",
            addedAt = addedAt,
            sourceOrder = index
        )
        // Any failure of the TMDB lookup returns the base item with Trakt's title and year.
        return runCatching {
            if (isShow) {
                val details = tmdbApi.getTvDetails(tmdbId, Constants.TMDB_API_KEY)
                // Posters use the w780 size and backdrops the original size; a missing poster
                // becomes "".
                base.copy(overview = details.overview.orEmpty(), image = details.posterPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}w780$it" }.orEmpty(),
                    backdrop = details.backdropPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}original$it" })
            } else {
                val details = tmdbApi.getMovieDetails(tmdbId, Constants.TMDB_API_KEY)
                base.copy(overview = details.overview.orEmpty(), image = details.posterPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}w780$it" }.orEmpty(),
                    backdrop = details.backdropPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}original$it" })
            }
        }.getOrDefault(base)
    }

    private fun watchlistBody(mediaType: MediaType, tmdbId: Int): TraktWatchlistBody {
        val ids = listOf(TraktMovieId(TraktIds(tmdb = tmdbId)))
        // One id, listed under shows for TV and under movies otherwise.
        return if (mediaType == MediaType.TV) TraktWatchlistBody(shows = ids) else TraktWatchlistBody(movies = ids)
    }

    /**
     * Any exception, a failed token refresh included, gives false; not connected also gives false,
     * through the early return.
     */
    suspend fun addToWatchlist(mediaType: MediaType, tmdbId: Int): Boolean = runCatching {
        val auth = authorization() ?: return false
        traktCallWithAuthRetry(arrayOf(auth), "add watchlist") { token -> traktApi.addToWatchlist(token, clientId, "2", watchlistBody(mediaType, tmdbId)) }
    }.isSuccess

    /**
     * Same result rules as addToWatchlist.
     */
    suspend fun removeFromWatchlist(mediaType: MediaType, tmdbId: Int): Boolean = runCatching {
        val auth = authorization() ?: return false
        traktCallWithAuthRetry(arrayOf(auth), "remove watchlist") { token -> traktApi.removeFromWatchlist(token, clientId, "2", watchlistBody(mediaType, tmdbId)) }
    }.isSuccess

    /** Forgets everything cached for the previous profile. */
    fun clearAllProfileCaches() {
        // Locks the same monitor as removeFromContinueWatchingCache.
        synchronized(continueWatchingCache) { continueWatchingCache.clear() }
    }
}
