/*
 * Holds the player screen's state in one state flow, starting from the route arguments read off
 * the saved state handle. At start it loads the resume position and the title's last good source
 * from the stream data store, then either plays the handed URL or fetches metadata and collects
 * the addons' progressive stream results through MediaStreamCollector. Home-server and VOD
 * searches run as separate jobs and merge into the same list, and autoplay may wait for them when
 * the last good source is one of theirs. The screen's progress ticks update the player state
 * holder at once, then queue on a one-thread scope so saveProgressBody runs once per tick, in
 * order, using the timestamps and flags kept here.
 */
package com.zenvaria.tv.ui.screens.player

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zenvaria.tv.data.api.TmdbExternalIds
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.StreamBehaviorHints
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.model.Subtitle
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.LauncherContinueWatchingRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProgressWebhookRepository
import com.zenvaria.tv.data.repository.ServerSessionRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.getStreamDataStore
import com.zenvaria.tv.data.repository.persistLastGoodPlayback
import com.zenvaria.tv.server.PlayerStateHolder
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.zenvaria.tv.util.getSettingsDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import javax.inject.Inject
import kotlin.jvm.internal.Ref

/**
 * The player: searches sources for the title of its route (addons), autoplays the best one, or
 * plays the URL its route hands it and fills the sources after; resolves the title's external ids
 * and metadata (TMDB), merges subtitles, and saves progress (watch history, local
 * continue-watching, Trakt scrobble, webhooks) on each progress tick of the screen.
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    @ApplicationContext val context: Context,
    savedStateHandle: SavedStateHandle,
    val streamRepository: StreamRepository,
    val mediaRepository: MediaRepository,
    val traktRepository: TraktRepository,
    val progressWebhookRepository: ProgressWebhookRepository,
    val serverSessionRepository: ServerSessionRepository,
    val watchHistoryRepository: WatchHistoryRepository,
    val cloudSyncRepository: CloudSyncRepository,
    val launcherContinueWatchingRepository: LauncherContinueWatchingRepository,
    private val playerStateHolder: PlayerStateHolder,
) : ViewModel() {
    /**
     * Position in milliseconds; resolveResumeData gives 0 when nothing is saved for the title.
     */
    class ResumeData(val positionMs: Long)

    /**
     * Shared by the last good playback preference and the subtitle usage map, both stored as JSON
     * strings.
     */
    val gson = Gson()
    /**
     * Each update reads the current value and copies it, so fields a write does not name keep
     * their values.
     */
    val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * valueOf throws on an empty or unknown name, and runCatching turns that into MOVIE; a missing
     * argument becomes "" and so MOVIE.
     */
    val currentMediaType: MediaType = runCatching { MediaType.valueOf(savedStateHandle.get<String>("mediaType").orEmpty()) }
        .getOrDefault(MediaType.MOVIE)
    val currentMediaId: Int = savedStateHandle.get<Int>("mediaId") ?: 0
    /**
     * Negative season or episode numbers are treated as absent, for example -1 becomes null.
     */
    val currentSeason: Int? = savedStateHandle.get<Int>("season")?.takeIf { it >= 0 }
    val currentEpisode: Int? = savedStateHandle.get<Int>("episode")?.takeIf { it >= 0 }
    val currentTitle: String = savedStateHandle.get<String>("title").orEmpty()
    val currentItemTitle: String = currentTitle
    /**
     * Blank image paths are stored as null.
     */
    val currentPoster: String? = savedStateHandle.get<String>("poster")?.ifBlank { null }
    val currentBackdrop: String? = savedStateHandle.get<String>("backdrop")?.ifBlank { null }
    /**
     * fetchMediaMetadata fills these; until it has run, readers see null or an empty list.
     */
    var currentEpisodeTitle: String? = null
    var currentOriginalLanguage: String? = null
    var currentGenreIds: List<Int> = emptyList()
    var currentImdbId: String? = savedStateHandle.get<String>("imdbId")?.ifBlank { null }
    var currentTvdbId: Int? = null
    /**
     * Index in the state's stream list of the source that plays; populateStreamsForProvidedUrl
     * sets it.
     */
    var currentStreamIndex: Int = 0
    var subtitleRefreshJob: Job? = null
    /**
     * Read by awaitsPreferredSupplementalStream to tell whether a search still runs.
     */
    var homeServerAppendJob: Job? = null
    var vodAppendJob: Job? = null
    /**
     * mergeSupplementalSources only autoplays while this is true.
     */
    var primaryStreamResolutionFinal: Boolean = false

    /**
     * isPlaying of the previous tick; saveProgressBody compares against it to find start and pause
     * edges.
     */
    var lastIsPlaying = false
    /**
     * Timestamps start at 0, so the first interval checks always pass.
     */
    var lastScrobbleTime = 0L
    var lastWatchHistorySaveTime = 0L
    /**
     * -1 means no history save yet in this session.
     */
    var lastWatchHistorySavedPositionSeconds = -1L
    var lastCloudPushTime = 0L
    /**
     * Only ever set to true, so the stop calls run at most once per view model.
     */
    var hasMarkedWatched = false
    /** Counts the stream picks; only the latest one's resolve is applied. */
    var latestStreamSelection = 0

    /**
     * 60 s between scrobble pulses, 15 s between history saves while playing, 120 s between
     * throttled cloud pushes.
     */
    val SCROBBLE_UPDATE_INTERVAL_MS = 60_000L
    val WATCH_HISTORY_UPDATE_INTERVAL_MS = 15_000L
    val CLOUD_PUSH_INTERVAL_MS = 120_000L

    /**
     * Read once in init; null when nothing is stored, the read fails or the JSON does not parse.
     */
    private var lastGood: com.zenvaria.tv.data.repository.StreamRepository.LastGoodPlaybackPreference? = null
    /**
     * URL of the last prewarmed top stream, so repeated emissions with the same top launch no new
     * prewarm.
     */
    private var prewarmedTop: String? = null
    /**
     * Cache for resolveExternalIds; a failed lookup is not cached and is asked again.
     */
    private var externalIds: TmdbExternalIds? = null

    /**
     * lastGood must be loaded before the branch below, which reads it both to pick the path and to
     * label the handed URL.
     */
    init {
        _uiState.value = _uiState.value.copy(title = currentTitle)
        // A negative start position counts as none.
        val startPositionMs = savedStateHandle.get<Long>("startPositionMs")?.takeIf { it >= 0 }
        val providedUrl = savedStateHandle.get<String>("streamUrl")?.ifBlank { null }
        viewModelScope.launch {
            val resume = loadResumeData(currentMediaType, currentMediaId, currentSeason, currentEpisode, startPositionMs)
            _uiState.value = _uiState.value.copy(savedPosition = resume.positionMs)
            lastGood = runCatching {
                val key = streamRepository.lastGoodPlaybackKey(currentMediaType, currentMediaId, currentSeason, currentEpisode)
                // data.first() reads one snapshot of the store and does not follow later changes.
                context.getStreamDataStore().data.first()[key]?.let {
                    gson.fromJson(it, com.zenvaria.tv.data.repository.StreamRepository.LastGoodPlaybackPreference::class.java)
                }
            }.getOrNull()
            // A home-server or VOD copy is found by the search instead: it carries its server's session ids.
            val pickedSupplemental = lastGood?.let { isSupplementalStream(StreamSource(it.source, it.addonId)) } == true
            // For example, a handed URL whose last good source has addon id "home_server" takes
            // the search path and the URL is not played directly.
            if (providedUrl != null && !pickedSupplemental) {
                playProvidedUrl(providedUrl)
            } else {
                loadMediaMetadata(currentMediaType, currentMediaId)
                loadStreams()
            }
        }
    }

    /** Plays the handed URL at once (as the title's last good source); the sources follow after a short wait. */
    private suspend fun playProvidedUrl(url: String) {
        // With no preference the source label is the title, the addon id is empty and there is no
        // binge group.
        val pref = lastGood
        val stream = StreamSource(
            source = pref?.source ?: currentTitle, addonId = pref?.addonId.orEmpty(), url = url,
            behaviorHints = pref?.bingeGroup?.let { StreamBehaviorHints(bingeGroup = it) }
        )
        // If resolving throws or returns null, the unresolved stream plays.
        val resolved = runCatching { streamRepository.resolveStreamForPlayback(stream) }.getOrNull() ?: stream
        _uiState.value = _uiState.value.copy(
            isLoading = false, selectedStream = resolved, streamUrl = resolved.url,
            streamSelectionNonce = _uiState.value.streamSelectionNonce + 1
        )
        populateStreamsAfterDelay(currentMediaType, currentMediaId, currentSeason, currentEpisode, currentImdbId, resolved.url)
    }

    /** The sources of the title whose URL plays already: searched as usual, without autoplay; the playing one stays selected. */
    suspend fun populateStreamsForProvidedUrl(
        mediaType: MediaType, mediaId: Int, seasonNumber: Int?, episodeNumber: Int?, providedImdbId: String?, resolvedProvidedUrl: String?
    ) {
        refreshMediaMetadata(mediaType, mediaId)
        // With autoplay off the collector starts as already selected, so the search only fills the
        // list.
        loadStreams(autoplay = false)
        // The first source whose trimmed URL equals the handed one, or that matches the last good
        // source, is taken; with none the selection stays as it is.
        val playing = _uiState.value.streams.indexOfFirst { it.url?.trim() == resolvedProvidedUrl?.trim() || matchesLastGood(it) }
        if (playing >= 0) {
            currentStreamIndex = playing
            // The list entry is selected but keeps the handed, already resolved URL.
            _uiState.value = _uiState.value.copy(selectedStream = _uiState.value.streams[playing].copy(url = resolvedProvidedUrl))
        }
    }

    /** The title's IMDb and TVDB ids (TMDB external ids), asked once. */
    suspend fun resolveExternalIds(mediaType: MediaType, mediaId: Int): TmdbExternalIds =
        externalIds ?: runCatching { mediaRepository.getExternalIds(mediaType, mediaId) }.getOrNull()?.also { externalIds = it }
            ?: TmdbExternalIds()

    /**
     * The title's original language and genres (TMDB details); for an episode also its title and the
     * next episode (the next of this season, else the first of the next season).
     */
    suspend fun fetchMediaMetadata(mediaType: MediaType, mediaId: Int) {
        val api = mediaRepository.tmdbApi
        val key = mediaRepository.apiKey
        // A movie needs only its details; a failed request leaves language and genres unchanged.
        if (mediaType == MediaType.MOVIE) {
            runCatching { api.getMovieDetails(mediaId, key) }.getOrNull()?.let { movie ->
                currentOriginalLanguage = movie.originalLanguage
                currentGenreIds = movie.genres.map { it.id }
            }
            return
        }
        // A failed show request ends here, before the episode title and next episode are set.
        val show = runCatching { api.getTvDetails(mediaId, key) }.getOrNull() ?: return
        currentOriginalLanguage = show.originalLanguage
        currentGenreIds = show.genres.map { it.id }
        // Without both a season and an episode, no episode data is fetched.
        val season = currentSeason ?: return
        val episode = currentEpisode ?: return
        // A failed season request gives an empty list: no episode title, and the next episode
        // comes only from the show's seasons.
        val episodes = runCatching { api.getSeasonDetails(mediaId, season, key).episodes }.getOrNull().orEmpty()
        currentEpisodeTitle = episodes.firstOrNull { it.episodeNumber == episode }?.name
        // For example, episode 8 of a season that lists no episode 9 becomes season + 1, episode
        // 1, but only if that season exists with episodes; otherwise null.
        val next = episodes.firstOrNull { it.episodeNumber == episode + 1 }
            ?.let { NextEpisodeInfo(season, it.episodeNumber, it.name ?: "Episode ${it.episodeNumber}", it.overview.orEmpty(), it.stillPath) }
            ?: show.seasons.firstOrNull { it.seasonNumber == season + 1 && it.episodeCount > 0 }?.let { NextEpisodeInfo(season + 1, 1, "Episode 1") }
        // Written even when null, clearing any earlier next episode.
        _uiState.value = _uiState.value.copy(nextEpisode = next)
    }

    /** Collects the addons' progressive results into the source list, autoplaying as MediaStreamCollector decides. */
    private suspend fun loadStreams(autoplay: Boolean = true) {
        // Id resolution, then subtitles, must finish before the IMDb id is checked, since the
        // search is keyed by it.
        val providedImdbId = currentImdbId
        if (providedImdbId != null) {
            resolveTvdbIdWithCache(mediaRepository.getCachedImdbId(currentMediaType, currentMediaId), currentMediaType, currentMediaId, providedImdbId)
        } else {
            resolveTvdbId(currentMediaType, currentMediaId)
        }
        resolveImdbId(currentMediaType, currentMediaId, currentSeason, currentEpisode)
        loadSubtitles(currentMediaType, currentMediaId, currentSeason, currentEpisode)
        val imdbId = currentImdbId
        // No IMDb id means no addon search; the error ends loading.
        if (imdbId.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "No streams found for this content. The addons may not have sources for this title.")
            return
        }
        // isLoading follows autoplay, so the handed-URL path searches without showing loading.
        _uiState.value = _uiState.value.copy(isLoading = autoplay, isResolving = true, statusMessage = "Searching sources")
        // The count of addons that serve this type for the id, given to the collector.
        val streamingAddonCount = streamRepository.getStreamAddons(streamRepository.installedAddonsForSourceResolution(), if (currentMediaType == MediaType.TV) "series" else "movie", imdbId).size
        val hasHomeServers = streamRepository.homeServerRepository.currentConnections().isNotEmpty()
        // The supplemental searches start before the addon flow is collected, so their results can
        // merge while it runs.
        if (hasHomeServers) appendHomeServerSources(currentMediaType, currentSeason, currentEpisode)
        if (streamRepository.iptvRepository.hasXtreamAccount()) appendVodSource(currentMediaType, currentSeason, currentEpisode)
        // Autoplay waits up to 2.5 s for quality, 12 s at most, and 4 s for home servers when any
        // are paired.
        val collector = MediaStreamCollector(
            viewModel = this,
            preferredLanguage = "",
            lastMergedStreams = Ref.ObjectRef<List<StreamSource>>().apply { element = emptyList() },
            hasHomeServerConnections = hasHomeServers,
            streamingAddonCount = streamingAddonCount,
            sourceEmptyReported = Ref.BooleanRef(),
            isFirstEmission = Ref.BooleanRef().apply { element = true },
            collectionStartMs = System.currentTimeMillis(),
            homeServerAutoplayWaitMs = 4_000L,
            autoplaySelected = Ref.BooleanRef().apply { element = !autoplay },
            autoplayDeferredJob = Ref.ObjectRef<Job?>(),
            scope = viewModelScope,
            autoplayMaxWindowMs = 12_000L,
            autoplayQualityWindowMs = 2_500L
        )
        val season = currentSeason
        val episode = currentEpisode
        // A TV route missing either number uses the movie flow.
        val flow = if (currentMediaType == MediaType.TV && season != null && episode != null) {
            streamRepository.resolveEpisodeStreamsProgressive(
                imdbId, season, episode, tmdbId = currentMediaId, fallbackTvdbId = currentTvdbId,
                genreIds = currentGenreIds, originalLanguage = currentOriginalLanguage, showTitle = currentTitle
            )
        } else {
            streamRepository.resolveMovieStreamsProgressive(imdbId, currentTitle, null)
        }
        // Suspends until the addons' flow completes.
        flow.collect(collector)
    }

    /**
     * The paired home servers' copies of the title, merged into the source list beside the addons'
     * batches; when those are done and found nothing, the best of these is chosen now.
     */
    fun appendHomeServerSourcesInBackground(mediaType: MediaType, imdbId: String?, seasonNumber: Int?, episodeNumber: Int?, timeoutMs: Long) {
        // Without an IMDb id no search starts and homeServerAppendJob keeps its previous value.
        if (imdbId.isNullOrBlank()) return
        homeServerAppendJob = viewModelScope.launch {
            // A failed search gives an empty list; the merge still runs so its autoplay fallback
            // can happen.
            val found = runCatching {
                if (mediaType == MediaType.TV && seasonNumber != null && episodeNumber != null) {
                    streamRepository.resolveEpisodeHomeServerSources(imdbId, seasonNumber, episodeNumber, currentTitle, currentMediaId, currentTvdbId, timeoutMs)
                } else {
                    streamRepository.resolveMovieHomeServerSources(imdbId, currentTitle, null, currentMediaId, timeoutMs)
                }
            }.getOrDefault(emptyList())
            mergeSupplementalSources(found) { it == "home_server" }
        }
    }

    /** The Xtream accounts' copies of the title (IPTV VOD), merged into the source list like the home servers'. */
    fun appendVodSourceInBackground(mediaType: MediaType, imdbId: String?, seasonNumber: Int?, episodeNumber: Int?, timeoutMs: Long) {
        // Unlike the home-server search, this runs even without an IMDb id.
        vodAppendJob = viewModelScope.launch {
            val found = runCatching {
                if (mediaType == MediaType.TV && seasonNumber != null && episodeNumber != null) {
                    streamRepository.resolveEpisodeVodSources(currentTitle, seasonNumber, episodeNumber, imdbId, currentMediaId, timeoutMs)
                } else {
                    streamRepository.resolveMovieVodSources(currentTitle, null, imdbId, currentMediaId, timeoutMs)
                }
            }.getOrDefault(emptyList())
            mergeSupplementalSources(found) { it.startsWith("iptv") }
        }
    }

    /**
     * Adds home-server or VOD sources (addon ids [ofKind]) to the list. When the addons are done and
     * nothing is playing yet, the best is chosen now: if the addons found nothing, or if autoplay
     * waited for these because the last picked source is one of them.
     */
    private fun mergeSupplementalSources(found: List<StreamSource>, ofKind: (String) -> Boolean) {
        // Taken before merging: the addons' sources alone decide whether they found nothing.
        val addonStreams = _uiState.value.streams.filterNot { isSupplementalStream(it) }
        // existing streams come first, so on a duplicate trimmed URL and label the existing entry
        // is kept.
        val merged = sortStreamsByQualityAndSize((_uiState.value.streams + found).distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" }, null)
        // An empty result leaves the list and isResolving as they were.
        if (found.isNotEmpty()) _uiState.value = _uiState.value.copy(streams = merged, isResolving = false)
        // For example, a last good addon id of "iptv1" during a VOD merge gives true.
        val heldBack = lastGood?.addonId?.let(ofKind) == true
        // When nothing was found, merged is just the current list re-sorted.
        if (primaryStreamResolutionFinal && (addonStreams.isEmpty() || heldBack) && _uiState.value.selectedStream == null) autoplaySelectBest(merged, null)
    }

    /** The last picked source is a home-server or VOD copy whose search still runs: autoplay waits for it. */
    fun awaitsPreferredSupplementalStream(): Boolean {
        val pref = lastGood?.addonId ?: return false
        val search = if (pref == "home_server") homeServerAppendJob else if (pref.startsWith("iptv")) vodAppendJob else null
        // False when no matching search was started or it has finished.
        return search?.isActive == true
    }

    suspend fun resolveResumeData(mediaType: MediaType, mediaId: Int, season: Int?, episode: Int?, startPositionMs: Long?): ResumeData {
        // An explicit start position wins, even 0.
        if (startPositionMs != null) return ResumeData(startPositionMs)
        val local = runCatching { traktRepository.getLocalContinueWatching() }.getOrDefault(emptyList())
            .firstOrNull { it.id == mediaId && it.mediaType == mediaType && (mediaType == MediaType.MOVIE || (it.season == season && it.episode == episode)) }
        // Seconds to milliseconds: 754 s gives 754,000 ms; no entry gives 0.
        return ResumeData((local?.resumePositionSeconds ?: 0L) * 1000L)
    }

    fun sortStreamsByQualityAndSize(streams: List<StreamSource>, preferredLanguage: String?): List<StreamSource> {
        // Higher quality rank first, then larger size; the same comparator is handed to the two
        // later passes.
        val byQuality = compareByDescending<StreamSource> { qualityRank(it.quality) }.thenByDescending { sizeBytes(it.size) }
        return sortStreamsThenByHostHealth(sortStreamsThenByNotWebReady(streams, byQuality), streamRepository, byQuality)
    }

    /**
     * Case-insensitive; unknown labels rank 0, below 480p.
     */
    private fun qualityRank(q: String): Int = when (q.lowercase()) {
        "2160p", "4k" -> 5; "1440p" -> 4; "1080p" -> 3; "720p" -> 2; "576p", "480p" -> 1; else -> 0
    }

    /**
     * The value is in megabytes: "1.4 GB" gives 1433.6, "2,5 G" gives 2560, "700 MB" gives 700,
     * anything without G or M gives 0.
     */
    private fun sizeBytes(size: String?): Double {
        val m = Regex("(?i)(\\d+(?:[.,]\\d+)?)\\s*([GM])").find(size ?: return 0.0) ?: return 0.0
        val n = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return 0.0
        return if (m.groupValues[2].equals("G", true)) n * 1024 else n
    }

    fun matchesLastGood(s: StreamSource): Boolean {
        val pref = lastGood ?: return false
        // A stored binge group matches on binge group alone; otherwise addon id and the trimmed
        // label must both match.
        return (pref.bingeGroup != null && s.behaviorHints?.bingeGroup == pref.bingeGroup) ||
            (s.addonId == pref.addonId && s.source.trim() == pref.source)
    }

    /** The last source that played well for this title, else the top of the sorted list. */
    fun autoplaySelectBest(streams: List<StreamSource>, lang: String?) {
        // The last good source wins even if it sorts lower; an empty list selects nothing.
        val pick = streams.firstOrNull { matchesLastGood(it) } ?: streams.firstOrNull() ?: return
        selectStream(_uiState.value.savedPosition, pick)
    }

    fun hasRequestedPreferredStream(streams: List<StreamSource>): Boolean = streams.any { matchesLastGood(it) }

    /**
     * Cached, not marked not-web-ready, and rank 3 or more, that is 1080p or better.
     */
    fun isExcellentAutoplayCandidate(stream: StreamSource?): Boolean =
        stream != null && stream.behaviorHints?.cached == true && stream.behaviorHints.notWebReady != true && qualityRank(stream.quality) >= 3

    fun prewarmTopStreams(streams: List<StreamSource>, lang: String?) {
        // An empty list prewarms nothing.
        val top = streams.firstOrNull() ?: return
        if (prewarmedTop == top.url) return
        prewarmedTop = top.url
        viewModelScope.launch { prewarmStreamsAround(streams, top) }
    }

    fun isSupplementalStream(stream: StreamSource): Boolean = stream.addonId == "home_server" || stream.addonId.startsWith("iptv")

    fun playbackDiag(message: String) { Log.d("PlayerViewModel", "[PlaybackDiag] $message") }

    fun streamDiag(stream: StreamSource): String =
        "${stream.addonId}/${stream.quality.ifBlank { "?" }}/${stream.size ?: "?"}/${hostFromUrl(stream.url.orEmpty())}"

    /**
     * Keys in extra override the base keys with the same name.
     */
    fun playbackDiagnosticContext(event: String, stream: StreamSource?, extra: Map<String, String> = emptyMap()): Map<String, String> =
        mapOf(
            "error_area" to "Player", "event" to event, "media_type" to currentMediaType.name,
            "stream_kind" to (stream?.let { streamKind(it) } ?: "none"), "addon_id" to (stream?.addonId ?: "")
        ) + extra

    /**
     * A malformed URL or one without a host gives an empty string.
     */
    fun hostFromUrl(url: String): String = runCatching { java.net.URI(url.trim()).host }.getOrNull().orEmpty()

    /**
     * Order matters: a home-server stream is never reported as p2p or cached.
     */
    fun streamKind(stream: StreamSource): String = when {
        stream.addonId == "home_server" -> "home_server"
        !stream.infoHash.isNullOrBlank() -> "p2p"
        stream.behaviorHints?.cached == true -> "cached"
        else -> "direct"
    }

    /**
     * For example, 1,999 ms gives lt2s and 5,000 ms gives gte5s.
     */
    fun playbackMsBucket(ms: Long): String = when {
        ms < 500 -> "lt500ms"; ms < 2_000 -> "lt2s"; ms < 5_000 -> "lt5s"; else -> "gte5s"
    }

    /**
     * A non-blank binge group is the key; otherwise addon id and the first 120 characters of the
     * label.
     */
    fun buildStreamKey(stream: StreamSource?): String? =
        stream?.let { it.behaviorHints?.bingeGroup?.ifBlank { null } ?: "${it.addonId}|${it.source.take(120)}" }

    /**
     * Cut to three letters, then mapped: "eng" becomes "en", "en-US" becomes "en-" then "en",
     * "jpn" becomes "jp".
     */
    fun normalizeLanguage(lang: String): String = lang.trim().lowercase().take(3).let {
        when (it) { "eng" -> "en"; "spa" -> "es"; "fre", "fra" -> "fr"; "ger", "deu" -> "de"; "por" -> "pt"; "ita" -> "it"; else -> it.take(2) }
    }

    /**
     * Stored per profile, so each profile keeps its own language counts.
     */
    fun subtitleUsageKey(): Preferences.Key<String> = streamRepository.profileManager.profileStringKey("subtitle_usage")

    fun filterSubsByPreferredLanguage(subtitles: List<Subtitle>): List<Subtitle> = subtitles

    /** With none chosen yet, picks a subtitle of the language the profile chose most often. */
    fun scheduleSubtitleSelection(lang: String?) {
        // A subtitle already chosen is never replaced.
        if (_uiState.value.selectedSubtitle != null) return
        viewModelScope.launch {
            val usage = runCatching {
                context.getSettingsDataStore().data.first()[subtitleUsageKey()]?.let {
                    gson.fromJson<Map<String, Double>>(it, Map::class.java)
                }
            }.getOrNull().orEmpty()
            // No stored usage selects nothing.
            val favourite = usage.maxByOrNull { it.value }?.key ?: return@launch
            // A blank language falls back to the label before normalizing.
            val pick = _uiState.value.subtitles.firstOrNull { normalizeLanguage(it.lang.ifBlank { it.label }) == favourite } ?: return@launch
            // Checked again because a subtitle may have been chosen while the store was read.
            if (_uiState.value.selectedSubtitle == null) _uiState.value = _uiState.value.copy(selectedSubtitle = pick)
        }
    }

    fun selectSubtitle(subtitle: Subtitle?) {
        _uiState.value = _uiState.value.copy(selectedSubtitle = subtitle)
        // Clearing with null records nothing; recording failures are ignored.
        if (subtitle != null) viewModelScope.launch { runCatching { recordSubtitleUsage(subtitle) } }
    }

    fun onAudioTracks(tracks: List<AudioTrackInfo>) {
        _uiState.value = _uiState.value.copy(audioTracks = tracks)
    }

    /** The player reached ready on the selected stream: it becomes the title's last good source. */
    fun onPlaybackReady() {
        // Nothing selected means nothing is saved.
        val stream = _uiState.value.selectedStream ?: return
        viewModelScope.launch {
            runCatching { streamRepository.persistLastGoodPlayback(stream, currentMediaType, currentMediaId, currentSeason, currentEpisode) }
        }
    }

    // Saves outlive the screen: the last tick, when the player closes, still reaches history and webhooks.
    // They run off the main thread, which may be gone by then, one after another in tick order.
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1) + kotlinx.coroutines.CoroutineExceptionHandler { _, e -> Log.w("PlayerViewModel", "progress save failed", e) })
    /**
     * The single thread alone does not stop ticks interleaving at suspension points; the lock
     * makes each body finish before the next starts.
     */
    private val saveMutex = Mutex()

    /** A progress tick of the screen's player; ticks are saved one after another. */
    fun saveProgress(progressPercent: Int, isPlaying: Boolean, durationMs: Long, positionMs: Long, playbackState: Int) {
        // Updated on the caller's thread at once, before the queued save runs.
        playerStateHolder.update(currentTitle, currentMediaType, currentMediaId, currentSeason, currentEpisode, isPlaying, positionMs, durationMs)
        saveScope.launch { saveMutex.withLock { saveProgressBody(progressPercent, isPlaying, durationMs, positionMs, playbackState) } }
    }

    override fun onCleared() {
        // saveScope is not cancelled here, so queued saves still run after the screen closes.
        playerStateHolder.clear()
    }
}
