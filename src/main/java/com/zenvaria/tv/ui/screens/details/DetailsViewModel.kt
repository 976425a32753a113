/*
 * Drives the details screen of one title through a single state flow. loadDetails resets the
 * state, fetches the title, then starts parallel child loads: logo, cast, trailer, collection,
 * services, watchlist, reviews, similar and external ids. For a series it also works out the
 * season to open, its episodes, the season progress and the play target. Writes from async work go
 * through updateState, which drops them unless the state still holds the same title, and
 * isCurrentRequest compares a request number captured at launch with requestCounter. The source
 * search runs in streamJob, while the home server and VOD lookups merge their finds into the same
 * stream list from their own jobs.
 */
package com.zenvaria.tv.ui.screens.details

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.LauncherContinueWatchingRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.persistLastGoodPlayback
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One title's details: metadata from TMDB, seasons and episodes with watched marks and the play
 * target, the watchlist flag, episode watched marks and the person modal.
 */
@HiltViewModel
class DetailsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    val mediaRepository: MediaRepository,
    val traktRepository: TraktRepository,
    val watchHistoryRepository: WatchHistoryRepository,
    val watchlistRepository: WatchlistRepository,
    val launcherContinueWatchingRepository: LauncherContinueWatchingRepository,
    val cloudSyncRepository: CloudSyncRepository,
    private val profileManager: ProfileManager,
    val streamRepository: StreamRepository,
) : ViewModel() {
    /**
     * Holds just the two ids the details need, built from getExternalIds during loadDetails and
     * handed on, still deferred, to the external-ids step and the VOD prefetch.
     */
    data class ExternalIds(val imdbId: String?, val tvdbId: Int?)

    /**
     * Left public; uiState exposes the same values read-only for the screen.
     */
    val _uiState = MutableStateFlow(DetailsUiState())
    val uiState: StateFlow<DetailsUiState> = _uiState.asStateFlow()

    /**
     * Together with currentMediaType, names the title the latest accepted loadDetails call asked
     * for. It is set before the network fetch, so it names the requested title even while
     * state.item is still null.
     */
    var currentMediaId: Int = 0
        private set
    var currentMediaType: MediaType = MediaType.MOVIE
        private set
    /**
     * Set false at each new load; within loadDetails it is set true only on the non-series path.
     */
    var initialLoadComplete: Boolean = false
    /**
     * Incremented once per accepted loadDetails. Launched work captures the value and later
     * compares it in isCurrentRequest, so a newer load makes older results stale even for the same
     * title.
     */
    private var requestCounter = 0L
    /**
     * One job per kind of background work, and starting a new one cancels the previous one of that
     * kind, so at most one load, person fetch, source search and episode prefetch run at a time.
     */
    private var loadJob: Job? = null
    private var personJob: Job? = null
    private var streamJob: Job? = null
    private var episodePrefetchJob: Job? = null
    /**
     * Public so code given the model can reach them; each append method cancels its own previous
     * job before launching a new one.
     */
    var homeServerAppendJob: Job? = null
    var vodAppendJob: Job? = null

    /**
     * The read, the same-title test and the copy all happen inside MutableStateFlow.update, which
     * retries on a concurrent change, so they see one snapshot. Example: a cast result for movie
     * 10 that arrives after movie 11 opened finds item.id 11 and is dropped.
     */
    fun updateState(id: Int, type: MediaType, block: (DetailsUiState) -> DetailsUiState) {
        _uiState.update { it.copyIfSameItem(id, type) { block(this) } }
    }

    /**
     * All three must match: requestId guards against a newer load of the same title, and the type
     * and id guard against a different title.
     */
    fun isCurrentRequest(requestId: Long, mediaType: MediaType, mediaId: Int): Boolean =
        requestId == requestCounter && mediaType == currentMediaType && mediaId == currentMediaId

    /** Loads the title; a series opens on [initialSeason]/[initialEpisode] when given, else on its resume point. */
    fun loadDetails(mediaType: MediaType, mediaId: Int, initialSeason: Int? = null, initialEpisode: Int? = null) {
        // Reopening a title that is already loaded keeps its state and running work. A title still
        // loading, or one whose load failed, has a null item and is fetched again.
        if (mediaType == currentMediaType && mediaId == currentMediaId && _uiState.value.item != null) return
        // The counter and current ids are set before any suspension, so isCurrentRequest already
        // rejects the previous load's results. The blank loading state then keeps the old title
        // from showing.
        val requestId = ++requestCounter
        currentMediaType = mediaType
        currentMediaId = mediaId
        initialLoadComplete = false
        _uiState.value = DetailsUiState()
        // Cancelling the old load also cancels the child launches, since they run in its scope.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A failure of the main fetch ends this load with an error state, but only if no newer
            // load has taken over, so a late failure cannot overwrite another title's screen.
            val item = runCatching {
                if (mediaType == MediaType.MOVIE) mediaRepository.getMovieDetails(mediaId) else mediaRepository.getTvDetails(mediaId)
            }.getOrElse { e ->
                if (isCurrentRequest(requestId, mediaType, mediaId)) _uiState.value = DetailsUiState(isLoading = false, error = e.message ?: "Failed to load details")
                return@launch
            }
            // Checked again after the suspension, because a newer load may have started while the
            // fetch ran.
            if (!isCurrentRequest(requestId, mediaType, mediaId)) return@launch
            // Reads the profile's spoiler-blur setting once; a missing key or a read failure gives
            // false.
            val spoilerBlur = runCatching { context.settingsDataStore.data.first()[profileManager.profileBooleanKey("spoiler_blur")] }.getOrNull() ?: false
            // The title becomes visible here. The parts below write through updateState, so they
            // land only while this title stays shown.
            _uiState.value = DetailsUiState(item = item, isLoading = false, spoilerBlur = spoilerBlur)

            // Each part is launched on its own, so the screen fills in piece by piece in whatever
            // order the calls return.
            launch { applyLogo(async { mediaRepository.getLogoUrl(mediaType, mediaId) }, mediaId, mediaType) }
            launch { applyCast(mediaType, mediaId, mediaId, mediaType) }
            launch { applyTrailer(mediaType, mediaId, mediaId, mediaType) }
            launch { loadMovieCollection(this, mediaType, mediaId, mediaId, mediaType) }
            launch { loadStreamingServices(mediaType, mediaId, mediaId, mediaType) }
            launch { loadWatchlistState(this@DetailsViewModel, mediaId, mediaType, async { loadDetailsWatchlist(this@DetailsViewModel, mediaType, mediaId, this) }) }
            launch {
                // A reviews failure is logged by loadDetailsPart and shows as an empty list.
                val reviews = loadDetailsPart(this, "reviews") { mediaRepository.getReviews(mediaType, mediaId) }.orEmpty()
                updateState(mediaId, mediaType) { it.copy(reviews = reviews) }
            }
            launch { loadSimilar(mediaType, mediaId) }
            // A single request shared as a Deferred: the external-ids step and the VOD prefetch
            // both await the same result.
            val externalIds = async { mediaRepository.getExternalIds(mediaType, mediaId).let { ExternalIds(it.imdbId, it.tvdbId) } }
            launch { applyExternalIds(mediaType, mediaId, initialSeason, initialEpisode, externalIds, mediaId, mediaType) }

            // Started before the series check so the resume lookup runs alongside the other parts;
            // loadDetailsPart turns a failure into null, meaning no saved point.
            val resumeDeferred = async { loadDetailsPart(this, "resume") { resumeInfo(mediaType, mediaId) } }
            // Non-series titles stop after the resume target is applied, with no season progress
            // given to it.
            if (mediaType != MediaType.TV) {
                ResumeTargetUpdate(null, null, mediaType, this@DetailsViewModel, resumeDeferred, mediaId, mediaType, null).update()
                initialLoadComplete = true
                return@launch
            }
            val seasonProgressDeferred = async { loadDetailsPart(this, "season progress") { seasonProgress(mediaId) } }
            // The season to open is the requested one, else the resume point's season, else 1.
            // Example: with no initialSeason and a resume point at S3E5, season 3 opens. This
            // await makes the episode fetch wait for the resume lookup.
            val seasonToLoad = initialSeason ?: resumeDeferred.await()?.season ?: 1
            val episodesDeferred = async { fetchSeasonEpisodes(mediaId, seasonToLoad) }
            // The VOD prefetch runs only when an Xtream account exists, and it receives the shared
            // deferreds for the ids, the resume point and the episodes.
            if (streamRepository.iptvRepository.hasXtreamAccount()) launch {
                prefetchDetailsVod(_uiState.value, initialSeason, seasonToLoad, initialEpisode, item, this@DetailsViewModel, mediaId, externalIds, resumeDeferred, episodesDeferred)
            }
            // The series steps then run in order in this coroutine: first the episodes, then the
            // season progress, then the play target, then the final episode and resume pass.
            loadFirstSeasonEpisodes(episodesDeferred, seasonToLoad, this@DetailsViewModel, mediaId, mediaType)
            // It is given the state as read at this point, after the first episodes were applied.
            SeasonProgressUpdate(initialSeason, initialEpisode, mediaType, _uiState.value, seasonProgressDeferred, resumeDeferred, this@DetailsViewModel, mediaId, mediaType).update()
            ResumeTargetUpdate(initialSeason, initialEpisode, mediaType, this@DetailsViewModel, resumeDeferred, mediaId, mediaType, seasonProgressDeferred).update()
            // The flag is true only when both initialSeason and initialEpisode were given.
            loadEpisodesAndResume(
                this@DetailsViewModel, mediaId, mediaId, mediaType, seasonToLoad, initialSeason, initialEpisode,
                initialSeason != null && initialEpisode != null, episodesDeferred, resumeDeferred,
            )
        }
    }

    /**
     * A failure of the similar list leaves that section empty and skips the logos. Logo lookups
     * run one after another for at most the first 20 items, and failed lookups are left out. Each
     * key joins the media type's string form and the id with an underscore.
     */
    private suspend fun loadSimilar(mediaType: MediaType, mediaId: Int) {
        val similar = runCatching { mediaRepository.getSimilar(mediaType, mediaId) }.getOrNull() ?: return
        updateState(mediaId, mediaType) { it.copy(similar = similar) }
        val logos = similar.take(20).mapNotNull { item ->
            runCatching { mediaRepository.getLogoUrl(item.mediaType, item.id) }.getOrNull()?.let { "${item.mediaType}_${item.id}" to it }
        }.toMap()
        updateState(mediaId, mediaType) { it.copy(similarLogoUrls = logos) }
    }

    /** The title's latest unfinished playback: the cloud history first, else the local continue-watching row. */
    private suspend fun resumeInfo(mediaType: MediaType, mediaId: Int): ResumeInfo? {
        // Cloud history rows name the type with the strings tv and movie.
        val typeStr = if (mediaType == MediaType.TV) "tv" else "movie"
        fun label(season: Int?, episode: Int?) =
            if (mediaType == MediaType.TV && season != null && episode != null) "Continue S${season}E$episode" else "Resume"
        // The first cloud row for this title below 0.95 progress wins; rows at or past it count as
        // finished. A cloud error counts as no rows. Seconds become milliseconds, so 754 s gives
        // 754000 ms.
        val row = runCatching { watchHistoryRepository.getContinueWatching() }.getOrDefault(emptyList())
            .firstOrNull { it.show_tmdb_id == mediaId && it.media_type == typeStr && it.progress < 0.95f }
        if (row != null) return ResumeInfo(row.season, row.episode, label(row.season, row.episode), row.position_seconds * 1000)
        // Consulted only when the cloud has no unfinished row; if neither source has the title,
        // the result is null.
        val local = runCatching { traktRepository.getLocalContinueWatching() }.getOrDefault(emptyList())
            .firstOrNull { it.id == mediaId && it.mediaType == mediaType } ?: return null
        return ResumeInfo(local.season, local.episode, label(local.season, local.episode), local.resumePositionSeconds * 1000)
    }

    /** Watched and total episodes per season. */
    private suspend fun seasonProgress(showId: Int): SeasonProgressResult {
        // Not wrapped, so a failure of the counts propagates and loadDetailsPart turns it into
        // null progress. Watched keys are matched by the prefix show_tmdb, show, season, ending
        // with a colon, so season 1 does not pick up season 10 keys. Each count is capped at the
        // season's total: 12 matches in a 10-episode season give (10, 10).
        val counts = mediaRepository.getSeasonEpisodeCounts(showId)
        val watched = runCatching { traktRepository.getWatchedEpisodesForShow(showId) }.getOrDefault(emptySet())
        // As a side effect, totalSeasons is set to the number of seasons in the counts map.
        _uiState.update { it.copyIfSameItem(showId, MediaType.TV) { copy(totalSeasons = counts.size) } }
        return SeasonProgressResult(counts.mapValues { (season, total) ->
            watched.count { it.startsWith("show_tmdb:$showId:$season:") }.coerceAtMost(total) to total
        })
    }

    /**
     * The play button's target: the saved resume point, else the first season not fully watched
     * ("Continue SxEy" past its watched episodes, "Start S1E1" when nothing or everything is watched);
     * a film plays or resumes.
     */
    internal fun buildPlayTarget(mediaType: MediaType, seasonProgress: SeasonProgressResult?, resumeInfo: ResumeInfo?): PlayTarget? {
        // A saved resume point always wins and keeps its own label and position.
        if (resumeInfo != null) return PlayTarget(resumeInfo.season, resumeInfo.episode, resumeInfo.label, resumeInfo.positionMs)
        if (mediaType == MediaType.MOVIE) return PlayTarget(label = "Play")
        // Seasons are sorted ascending, and missing progress counts as nothing watched.
        val progress = seasonProgress?.progress.orEmpty().toSortedMap()
        if (progress.values.none { it.first > 0 }) return PlayTarget(1, 1, "Start S1E1")
        // Example: {1: (8,8), 2: (3,10)} gives Continue S2E4, while {1: (8,8)} has no unfinished
        // season and gives Start S1E1.
        val next = progress.entries.firstOrNull { (_, p) -> p.first < p.second } ?: return PlayTarget(1, 1, "Start S1E1")
        val episode = next.value.first + 1
        return PlayTarget(next.key, episode, "Continue S${next.key}E$episode")
    }

    /** Whether the title is on the watchlist. */
    suspend fun isInWatchlist(mediaType: MediaType, mediaId: Int): Boolean =
        watchlistRepository.isInWatchlistStored(mediaType, mediaId)

    /**
     * Does nothing while no title is loaded. The target value is the negation of the flag as the
     * state holds it when the call is made.
     */
    fun toggleWatchlist() {
        val item = _uiState.value.item ?: return
        viewModelScope.launch { WatchlistToggle(!_uiState.value.isInWatchlist, this@DetailsViewModel, item).run() }
    }

    /**
     * The title is captured at call time, so a late episode list is dropped if another title
     * opened meanwhile, and a failed fetch leaves the current season shown. The follow-up pass
     * gets no resume point and true for the flag loadDetails sets only when an episode was
     * requested.
     */
    fun selectSeason(season: Int) {
        val id = currentMediaId
        val type = currentMediaType
        viewModelScope.launch {
            val episodes = runCatching { fetchSeasonEpisodes(id, season) }.getOrNull() ?: return@launch
            updateState(id, type) { it.copy(currentSeason = season, episodes = episodes, focusedEpisodeIndex = 0) }
            loadEpisodesAndResume(this@DetailsViewModel, id, id, type, season, null, null, true, CompletableDeferred(episodes), CompletableDeferred<ResumeInfo?>(value = null))
        }
    }

    /** Focuses an episode; once the show's IMDb id is known, its sources are warmed in the background. */
    fun focusEpisode(index: Int) {
        // Focus moves at once; an index outside the episode list moves focus but starts no
        // prefetch.
        _uiState.update { it.copy(focusedEpisodeIndex = index) }
        val episode = _uiState.value.episodes.getOrNull(index) ?: return
        // Captures the load's request and title so the prefetch can tell whether they changed
        // while it waits for the IMDb id; each new focus cancels the previous wait.
        val requestId = requestCounter
        val type = currentMediaType
        val id = currentMediaId
        episodePrefetchJob?.cancel()
        episodePrefetchJob = viewModelScope.launch {
            // A null IMDb id means no source warming for this focus.
            val imdbId = awaitImdbId(requestId, type, id) ?: return@launch
            prefetchStreamsInBackground(this, type, imdbId, episode.seasonNumber, episode.episodeNumber, id)
        }
    }

    /** Marks (or unmarks) the episode, then the play target follows the episodes' watched marks. */
    fun markEpisodeWatched(season: Int, episode: Int, watched: Boolean) {
        // Read before launching, so the follow-up writes go to the title that was shown when the
        // mark was made.
        val id = currentMediaId
        val type = currentMediaType
        viewModelScope.launch {
            MarkEpisodeWatchedAction(watched, this@DetailsViewModel, season, episode)()
            followWatchedMarks(id, type)
        }
    }

    /**
     * Marks (or unmarks) every episode of the shown season: each in this profile's snapshot, on
     * Trakt all in one call.
     */
    fun markSeasonWatched(watched: Boolean) {
        val id = currentMediaId
        val type = currentMediaType
        viewModelScope.launch {
            // Only loaded episodes of the shown season are marked. An empty list marks nothing but
            // still writes (0, 0) progress for the season.
            val season = _uiState.value.currentSeason
            val numbers = _uiState.value.episodes.filter { it.seasonNumber == season }.map { it.episodeNumber }
            // One Trakt call covers the whole season; a failure counts as not synced, and that
            // result is passed to each unmark action.
            val traktSynced = runCatching { traktRepository.syncSeasonWatched(id, season, numbers, watched) }.getOrDefault(false)
            numbers.forEach { number ->
                if (watched) MarkEpisodeWatchedWithoutSyncAction(this@DetailsViewModel, season, number)()
                else MarkEpisodeUnwatchedAction(this@DetailsViewModel, season, number, traktSynced)()
            }
            // Progress is set directly to all or none of the marked episodes, so marking 10
            // episodes watched gives (10, 10).
            updateState(id, type) { state ->
                state.copy(
                    episodes = state.episodes.map { if (it.seasonNumber == season) it.copy(isWatched = watched) else it },
                    seasonProgress = state.seasonProgress + (season to ((if (watched) numbers.size else 0) to numbers.size)),
                )
            }
            followWatchedMarks(id, type)
        }
    }

    /** The play target and season progress follow the episodes' watched marks. */
    private suspend fun followWatchedMarks(id: Int, type: MediaType) {
        // The snapshot is read before the reset so its season and episodes feed the pass below.
        // The old label and position are cleared, and the pass then runs with a null resume point.
        val state = _uiState.value
        updateState(id, type) { it.copy(playLabel = null, resumePositionMs = null) }
        loadEpisodesAndResume(
            this, id, id, type, state.currentSeason, null, null, false,
            CompletableDeferred(state.episodes), CompletableDeferred<ResumeInfo?>(value = null),
        )
        // The current season's progress is recounted from the episodes now in state, so 4 watched
        // of 12 gives (4, 12).
        updateState(id, type) {
            val seasonEpisodes = it.episodes.filter { e -> e.seasonNumber == it.currentSeason }
            it.copy(seasonProgress = it.seasonProgress + (it.currentSeason to (seasonEpisodes.count { e -> e.isWatched } to seasonEpisodes.size)))
        }
    }

    /**
     * The previous person is cleared at once so the modal shows loading, and a failed fetch ends
     * with person null and loading off. There is no title check here.
     */
    fun openPerson(personId: Int) {
        personJob?.cancel()
        _uiState.update { it.copy(isPersonLoading = true, person = null) }
        personJob = viewModelScope.launch {
            val person = runCatching { mediaRepository.getPersonDetails(personId) }.getOrNull()
            _uiState.update { it.copy(isPersonLoading = false, person = person) }
        }
    }

    /**
     * Cancelling first keeps a fetch already in flight from filling the modal after it was closed.
     */
    fun closePerson() {
        personJob?.cancel()
        _uiState.update { it.copy(isPersonLoading = false, person = null) }
    }

    /** The source search once the IMDb id is known: each addon batch fills the source list as it arrives. */
    fun prefetchStreamsInBackground(imdbId: String, season: Int?, episode: Int?) {
        // Captures the load's request and title; a new search cancels the previous one. The home
        // server and VOD lookups run in their own jobs, so cancelling streamJob does not stop
        // them; they check the request themselves.
        val requestId = requestCounter
        val type = currentMediaType
        val id = currentMediaId
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            updateState(id, type) { it.copy(isStreamsLoading = true) }
            val hasHomeServers = streamRepository.homeServerRepository.currentConnections().isNotEmpty()
            // Home servers get a 5000 ms limit.
            if (hasHomeServers) appendHomeServerSourcesInBackground(imdbId, season, episode, 5_000L, requestId, type, id)
            if (streamRepository.iptvRepository.hasXtreamAccount()) appendVodSource(this@DetailsViewModel, imdbId, season, episode, requestId, type, id)
            val item = _uiState.value.item
            if (type == MediaType.MOVIE) {
                // The year comes from the item's year string, and a non-numeric year becomes null.
                // Each emitted batch goes to the collector, which is told whether home servers
                // were queried.
                streamRepository.resolveMovieStreamsProgressive(imdbId, item?.title, item?.year?.toIntOrNull())
                    .collect(StreamResultCollector(this@DetailsViewModel, requestId, hasHomeServers, id, type))
            } else {
                // A missing season or episode falls back to 1, and the series search also gets the
                // tvdb id, genres, language and title.
                streamRepository.resolveEpisodeStreamsProgressive(
                    imdbId, season ?: 1, episode ?: 1, id, _uiState.value.tvdbId, item?.genreIds.orEmpty(), item?.originalLanguage, item?.title.orEmpty()
                ).collect(LoadStreamsResultCollector(this@DetailsViewModel, hasHomeServers, requestId, type, id))
            }
        }
    }

    /** The paired home servers' copies of the title, added to the source list beside the addons' batches. */
    fun appendHomeServerSourcesInBackground(
        imdbId: String, season: Int?, episode: Int?, timeoutMsOverride: Long, requestId: Long, mediaType: MediaType, mediaId: Int,
    ) {
        homeServerAppendJob?.cancel()
        homeServerAppendJob = viewModelScope.launch {
            val title = _uiState.value.item?.title.orEmpty()
            // A failed lookup counts as no sources, and the list is still re-merged.
            val found = runCatching {
                if (mediaType == MediaType.MOVIE) streamRepository.resolveMovieHomeServerSources(imdbId, title, _uiState.value.item?.year?.toIntOrNull(), mediaId, timeoutMsOverride)
                else streamRepository.resolveEpisodeHomeServerSources(imdbId, season ?: 1, episode ?: 1, title, mediaId, _uiState.value.tvdbId, timeoutMsOverride)
            }.getOrDefault(emptyList())
            if (!isCurrentRequest(requestId, mediaType, mediaId)) return@launch
            // The merge happens inside the update, so addon batches written meanwhile are kept.
            // Duplicates are dropped by trimmed URL plus source, keeping the first; loading stays
            // on only while the list is empty and the addon search still runs.
            updateState(mediaId, mediaType) { state ->
                val merged = sortPlayableStreamsFirst((state.streams + found).distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" })
                state.copy(streams = merged, isStreamsLoading = merged.isEmpty() && streamJob?.isActive == true)
            }
        }
    }

    /** The Xtream accounts' copies of the title (IPTV VOD), added to the source list beside the addons' batches. */
    fun appendVodSourceInBackground(
        imdbId: String, season: Int?, episode: Int?, timeoutMsOverride: Long, requestId: Long, mediaType: MediaType, mediaId: Int,
    ) {
        vodAppendJob?.cancel()
        vodAppendJob = viewModelScope.launch {
            val item = _uiState.value.item
            val title = item?.title.orEmpty()
            val found = runCatching {
                if (mediaType == MediaType.MOVIE) streamRepository.resolveMovieVodSources(title, item?.year?.toIntOrNull(), imdbId, mediaId, timeoutMsOverride)
                else streamRepository.resolveEpisodeVodSources(title, season ?: 1, episode ?: 1, imdbId, mediaId, timeoutMsOverride)
            }.getOrDefault(emptyList())
            if (!isCurrentRequest(requestId, mediaType, mediaId)) return@launch
            // Same merge rule as the home-server append; the two results can land in either order.
            updateState(mediaId, mediaType) { state ->
                val merged = sortPlayableStreamsFirst((state.streams + found).distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" })
                state.copy(streams = merged, isStreamsLoading = merged.isEmpty() && streamJob?.isActive == true)
            }
        }
    }

    /** Playable (direct URL) sources first, in their order otherwise. */
    fun sortPlayableStreamsFirst(streams: List<StreamSource>): List<StreamSource> =
        streams.sortedBy { it.url.isNullOrBlank() || it.url.startsWith("magnet:", ignoreCase = true) }

    fun prewarmVisibleStreams(streams: List<StreamSource>) {
        // Warms at most two sources with network warmup off; failures are ignored.
        viewModelScope.launch { runCatching { streamRepository.prewarmStreamsForPlayback(streams, limit = 2, allowNetworkWarmup = false) } }
    }

    /** The picked source becomes the title's last good one, which the player starts with; then [open] runs. */
    fun selectStream(stream: StreamSource, season: Int?, episode: Int?, open: () -> Unit) {
        // open runs after the save finishes, even when the save fails. The title used is the one
        // current when the coroutine runs.
        viewModelScope.launch {
            runCatching { streamRepository.persistLastGoodPlayback(stream, currentMediaType, currentMediaId, season, episode) }
            open()
        }
    }

    /**
     * Only the message is cleared; toastType keeps its last value.
     */
    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }
}

/** Sources added beside the addons' (home server, IPTV VOD), kept across addon batches. */
internal fun isSupplementalStream(stream: StreamSource): Boolean = stream.addonId == "home_server" || stream.addonId.startsWith("iptv")
