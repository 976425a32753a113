package com.zenvaria.tv.ui.screens.home

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.imageLoader
import coil.request.ImageRequest
import android.os.SystemClock
import com.google.gson.Gson
import com.zenvaria.tv.data.api.WatchHistoryRecord
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.CloudSyncStatus
import com.zenvaria.tv.data.repository.ContinueWatchingHolder
import com.zenvaria.tv.data.repository.ContinueWatchingItem
import com.zenvaria.tv.data.repository.FrigateRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.LauncherContinueWatchingRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.PINNED_APPS_KEY
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.ui.components.ToastType
import com.zenvaria.tv.updater.ApkDownloader
import com.zenvaria.tv.updater.AppUpdate
import com.zenvaria.tv.updater.AppUpdateRepository
import com.zenvaria.tv.updater.UpdatePreferences
import com.zenvaria.tv.updater.UpdateStatus
import com.zenvaria.tv.updater.UpdateStatusManager
import java.io.File
import kotlin.jvm.internal.Ref

/** What the home screen shows: its rows and the hero of the focused title. */
data class HomeUiState(
    val isLoading: Boolean = true,
    val isInitialLoad: Boolean = true,
    val categories: List<Category> = emptyList(),
    val error: String? = null,
    val heroItem: MediaItem? = null,
    val heroLogoUrl: String? = null,
    val heroOverview: String = "",
    val heroDetailsLoading: Boolean = false,
    val toastMessage: String? = null,
    val toastType: ToastType? = null,
    val appUpdateStatus: UpdateStatus = UpdateStatus.Idle,
    val showAppUpdateDialog: Boolean = false,
    val updateBannerHidden: Boolean = false,
    /** Now/next of the favourite-TV row's channels, by card id. */
    val iptvNowNextMap: Map<String, IptvNowNext> = emptyMap(),
    /** Title logos of the cards, by "<mediaType>_<id>". */
    val cardLogoUrls: Map<String, String> = emptyMap(),
    val cloudSyncStatus: CloudSyncStatus = CloudSyncStatus.IDLE,
)

/** Home's rows and card logos as last loaded, shown at the next start until the rows load again. */
class HomeRowsCache(val categories: List<Category> = emptyList(), val logos: Map<String, String> = emptyMap())

private fun homeRowsCacheFile(context: Context, profileId: String) = File(context.filesDir, "home_rows_$profileId.json")

/** The profile's saved rows and logos; none when nothing was saved or the file is unreadable. */
fun readHomeRowsCache(context: Context, profileId: String): HomeRowsCache =
    runCatching { Gson().fromJson(homeRowsCacheFile(context, profileId).readText(), HomeRowsCache::class.java) }.getOrNull() ?: HomeRowsCache()

/** Focus position of the home rows; the screen's focus handlers write it, timers and the rows read it. */
class HomeFocusState {
    var currentRowIndex by mutableIntStateOf(0)
    var currentItemIndex by mutableIntStateOf(0)
    var isSidebarFocused by mutableStateOf(false)
    var lastNavEventTime by mutableLongStateOf(0L)
}

@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext val context: Context,
    val mediaRepository: MediaRepository,
    val watchHistoryRepository: WatchHistoryRepository,
    val watchlistRepository: WatchlistRepository,
    val cwHolder: ContinueWatchingHolder,
    val launcherContinueWatchingRepository: LauncherContinueWatchingRepository,
    val catalogRepository: CatalogRepository,
    val appUpdateRepository: AppUpdateRepository,
    val updateStatusManager: UpdateStatusManager,
    val updatePreferences: UpdatePreferences,
    val apkDownloader: ApkDownloader,
    val frigateRepository: FrigateRepository,
    val iptvRepository: IptvRepository,
    val homeServerRepository: HomeServerRepository,
    val streamRepository: StreamRepository,
    val cloudSyncRepository: CloudSyncRepository,
    val profileManager: ProfileManager,
    val traktRepository: TraktRepository,
) : ViewModel() {
    /** Details fetched for a hero, kept so focusing the title again needs no request. */
    data class HeroDetailsSnapshot(
        val duration: String,
        val releaseDate: String?,
        val imdbRating: String,
        val tmdbRating: String,
        val budget: Long?,
        val overview: String,
        val primaryNetworkLogo: String?,
    )

    data class CategoryPaginationState(val nextSkip: Int, val hasMore: Boolean)

    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    internal val networkDispatcher = Dispatchers.IO
    internal val isLowRamDevice: Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
    internal val initialMdblistCatalogCount = 2
    internal val heroDetailsCache = ConcurrentHashMap<String, HeroDetailsSnapshot>()
    internal val categoryPaginationStates = ConcurrentHashMap<String, CategoryPaginationState>()
    internal var lastResolvedBaseCategories: List<Category> = emptyList()
    internal var lastContinueWatchingItems: List<MediaItem> = emptyList()
    internal var lastContinueWatchingUpdateMs = 0L
    internal var cachedCwPlacement: CatalogPlacement = CatalogPlacement.HOME
    internal var cachedCwHidden = false
    internal var cachedCwSortOrder = 0
    /** The catalogs of the last load, in saved order; paging reads a row's config from them. */
    internal var savedCatalogs: List<CatalogConfig> = emptyList()
    private val pagingInFlight = ConcurrentHashMap.newKeySet<String>()
    private val firstLoadDone = CompletableDeferred<Unit>()
    private var heroJob: Job? = null
    private var startupSettledAtMs = 0L
    /** Rises with each home load; a continue-watching reload of an older load stops. */
    internal var loadHomeRequestId = 0L
    /** Catalogs of the last load that load after the rows are shown, three at a time. */
    internal var deferredCatalogBatch: List<CatalogConfig> = emptyList()

    // ---- Card logos ----
    private val logoCache = ConcurrentHashMap<String, String>()
    internal val logoFetchInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val preloadCategoryJobs = ConcurrentHashMap<Int, Job>()
    internal val initialLogoPrefetchRows = 3
    internal val prioritizedLogoPrefetchItems = 12
    internal val incrementalLogoPrefetchItems = 8
    internal val incrementalBackdropPrefetchItems = 2
    private var logoPublishJob: Job? = null

    /** For each showing of Home: true when it is shown in another activity than before (the app restarted around this view model). */
    private val shownInNewActivity = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    private var shownActivityId = 0

    /** The settings' clock format ("24h" or "12h") of the active profile. */
    val clockFormat: StateFlow<String> = ClockFormatFlow(context.settingsDataStore.data.map { it[profileManager.profileStringKey("clock_format")] })
        .stateIn(viewModelScope, SharingStarted.Eagerly, "24h")

    init {
        loadHomeData()
        viewModelScope.launch { ContinueWatchingPrefsFlow(context.settingsDataStore.data).collect(ContinueWatchingPrefsCollector(this@HomeViewModel, this)) }
        viewModelScope.launch { watchlistRepository.watchlistItems.collect(WatchlistItemsCollector(this@HomeViewModel, this)) }
        viewModelScope.launch { context.settingsDataStore.data.collect(WatchlistPrefsCollector(this@HomeViewModel, this)) }
        viewModelScope.launch { watchHistoryRepository.progressUpdates.collect(ProgressUpdatesCollector(this, this@HomeViewModel)) }
        viewModelScope.launch {
            // From the first load on, a change of the stored catalogs reloads the rows.
            firstLoadDone.await()
            catalogRepository.catalogs.filter { it != savedCatalogs }.collect(CatalogSummaryCollector(CatalogChangeCollector(this@HomeViewModel)))
        }
        viewModelScope.launch {
            updateStatusManager.status.collect(UpdateStatusCollector<Unit>(this@HomeViewModel, Ref.ObjectRef<UpdateStatus>().apply { element = UpdateStatus.Idle }))
        }
        viewModelScope.launch { checkForAppUpdates(silent = true) }
        // A restarted app shows the rows kept here at once, then loads them again.
        viewModelScope.launch { BooleanFilterFlow(shownInNewActivity).map { }.collect(HomeViewModelRefreshCollector(this@HomeViewModel, this)) }
        viewModelScope.launch { cloudSyncRepository.syncStatus.collect(CloudSyncStatusCollector(this@HomeViewModel)) }
        viewModelScope.launch { watchHistoryRepository.syncStatus.collect(SyncStatusCollector(this@HomeViewModel)) }
        viewModelScope.launch { profileManager.activeProfileId.collect(ActiveProfileCollector(this@HomeViewModel)) }
        viewModelScope.launch {
            // A server paired or removed later changes the resume rows too.
            firstLoadDone.await()
            homeServerRepository.connections.distinctUntilChanged().drop(1).collect { launchServerResumeFetch() }
        }
        // Trakt connected or disconnected later changes Continue Watching too.
        viewModelScope.launch { traktRepository.isConnected.distinctUntilChanged().drop(1).collect { refreshContinueWatchingOnly(forceSync = true) } }
    }

    /** Loads the rows in their saved order, then places the continue-watching and watchlist rows. */
    fun loadHomeData() {
        loadHomeRequestId++
        viewModelScope.launch {
            val current = _uiState.value.categories
            val saved = loadSavedCatalogs()
            savedCatalogs = saved
            val categories = placeCollectionRows(loadCategories(saved, current, null, null), saved)
            if (categories.isNotEmpty()) lastResolvedBaseCategories = categories
            startupSettledAtMs = System.currentTimeMillis() + 1_500L
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                isInitialLoad = false,
                categories = categories,
                error = if (categories.isEmpty()) "Nothing to show. Check the connection and the TMDB key." else null,
                heroItem = _uiState.value.heroItem ?: categories.firstOrNull { it.id != "installed_apps" }?.items?.firstOrNull(),
            )
            firstLoadDone.complete(Unit)
            _uiState.value.heroItem?.let { hydrateHeroDetailsIfNeeded(it) }
            val loaded = Ref.ObjectRef<List<Category>>().apply { element = categories }
            persistLoadedCategories(loaded)
            deferredCatalogBatch.takeIf { it.isNotEmpty() }?.let { batch -> launch(networkDispatcher) { mergeDeferredCategories(this, batch) } }
            (0 until initialLogoPrefetchRows).forEach { preloadLogosForCategory(it, true) }
            launch { logoPrefetchLoop(loaded); persistLoadedCategories(loaded) }
            refreshContinueWatchingOnly()
            launchServerResumeFetch()
            WatchlistItemsCollector(this@HomeViewModel, this).emit(watchlistRepository.loadWatchlist())
        }
    }

    /** What the paired home servers have in progress: a "server_resume_" row per server, after Continue Watching. */
    fun launchServerResumeFetch() {
        viewModelScope.launch {
            val items = runCatching { homeServerRepository.getResumeItems() }.getOrDefault(emptyList())
            applyServerResumeRows(items.groupBy { it.connectionId }.map { (connectionId, serverItems) ->
                Category("server_resume_$connectionId", "Continue on ${serverItems.first().serverName}", serverItems.map { item ->
                    MediaItem(
                        id = item.tmdbId,
                        title = item.title,
                        mediaType = item.mediaType,
                        subtitle = item.episodeTitle.orEmpty(),
                        image = item.imageUrl,
                        progress = item.progress,
                        showPlaybackProgress = true,
                        nextEpisode = if (item.season != null && item.episode != null) Episode(item.season, item.episode) else null,
                    )
                })
            })
        }
    }

    /** The focused card becomes the hero; its details follow after a short wait. */
    fun onFocusChanged(rowIndex: Int, itemIndex: Int, isFastScrolling: Boolean) {
        loadNextCatalogPageIfNeeded(rowIndex, itemIndex)
        val item = _uiState.value.categories.getOrNull(rowIndex)?.items?.getOrNull(itemIndex) ?: return
        if (!isActionableMediaItem(item)) return
        val hero = _uiState.value.heroItem
        if (hero != null && hero.id == item.id && hero.mediaType == item.mediaType) return
        _uiState.value = _uiState.value.copy(heroItem = item, heroOverview = item.overview, heroDetailsLoading = true)
        heroJob?.cancel()
        heroJob = viewModelScope.launch {
            fetchHeroDetails(item, isFastScrolling)
            if (!hasCachedLogo("${item.mediaType}_${item.id}")) loadLogoEntry(item)?.let { if (putCachedLogos(mapOf(it))) scheduleLogoCachePublish(true) }
            val logo = fetchHeroLogo(item)
            if (_uiState.value.heroItem?.id == item.id) _uiState.value = _uiState.value.copy(heroLogoUrl = logo)
        }
        _uiState.value.categories[rowIndex].items.getOrNull(itemIndex + 1)?.takeIf(::isActionableMediaItem)?.let { next ->
            viewModelScope.launch(networkDispatcher) { PrefetchDetailsTask(next, this@HomeViewModel).run() }
        }
    }

    /** The profile whose rows are shown; null until the active profile is first read. */
    internal var activeRuntimeProfileId: String? = null

    /** Drops what the previous profile's rows left behind: the rows, logos, paging and continue watching. */
    internal fun resetProfileRuntimeState(profileId: String) {
        activeRuntimeProfileId = profileId
        logoCache.clear()
        heroDetailsCache.clear()
        categoryPaginationStates.clear()
        lastContinueWatchingItems = emptyList()
        resolvedContinueWatching = emptyList()
        iptvNowNextMap.clear()
        _uiState.value = HomeUiState()
    }

    /** Home is shown in the activity [activityId]. */
    fun onShownIn(activityId: Int) {
        shownInNewActivity.tryEmit(shownActivityId != 0 && shownActivityId != activityId)
        shownActivityId = activityId
    }

    /** Reads the continue-watching row again after a short wait (see [continueWatchingReload]). */
    @Suppress("UNUSED_PARAMETER")
    fun refreshContinueWatchingOnly(forceSync: Boolean = false) {
        val requestId = loadHomeRequestId
        viewModelScope.launch { continueWatchingReload(requestId) }
    }

    private var resolvedContinueWatching: List<ContinueWatchingItem> = emptyList()

    /**
     * The profile's titles in progress, newest first, with their TMDB details; a title whose details
     * fail is left out. With Trakt connected, Trakt's paused titles and the next episodes of the shows
     * watched part-way follow (one entry per title). Without [forceSync], a list resolved in the last
     * minute is given again.
     */
    internal suspend fun resolveContinueWatchingItemsStable(forceSync: Boolean): List<ContinueWatchingItem> {
        if (!forceSync && SystemClock.elapsedRealtime() - lastContinueWatchingUpdateMs < 60_000L) return resolvedContinueWatching
        val cloud = watchHistoryRepository.getContinueWatching()
            .mapNotNull { record -> runCatching { record.toContinueWatchingItem() }.getOrNull() }
        val trakt = if (traktRepository.hasTrakt()) runCatching { traktRepository.getContinueWatching() }.getOrDefault(emptyList()) else emptyList()
        return (cloud + trakt).distinctBy { "${it.mediaType}:${it.id}" }.also { resolvedContinueWatching = it }
    }

    /** The progress saved on this device since the list was read replaces the list's own. */
    internal fun mergeContinueWatchingResumeData(items: List<ContinueWatchingItem>): List<ContinueWatchingItem> {
        val local = synchronized(watchHistoryRepository.progressCache) { watchHistoryRepository.progressCache.toMap() }
        return items.map { item ->
            val type = if (item.mediaType == MediaType.TV) "tv" else "movie"
            val progress = local["$type:${item.id}:${item.season}:${item.episode}"] ?: return@map item
            item.copy(progress = (progress * 100).toInt().coerceIn(0, 100))
        }
    }

    /** Starts the logo lookups of a row's first cards; [prioritizeVisible] for the rows on screen. */
    fun preloadLogosForCategory(categoryIndex: Int, prioritizeVisible: Boolean) {
        if (prioritizeVisible) {
            viewModelScope.launch { PreloadCategoryTask(categoryIndex, true, this@HomeViewModel).run(this) }
            return
        }
        if (preloadCategoryJobs.containsKey(categoryIndex)) return
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { PreloadCategoryTask(categoryIndex, false, this@HomeViewModel).run(this) }
        preloadCategoryJobs[categoryIndex] = job
        job.start()
    }

    internal fun hasCachedLogo(key: String) = logoCache.containsKey(key)

    /** Adds logos to the cache; true when one was new or changed. */
    internal fun putCachedLogos(logos: Map<String, String>): Boolean =
        logos.count { (key, url) -> logoCache.put(key, url) != url } > 0

    /** Hands the cached logos to the cards: at once when [immediate], else once after 250 ms for a burst of lookups. */
    internal fun scheduleLogoCachePublish(immediate: Boolean) {
        if (immediate) {
            logoPublishJob?.cancel()
            replaceCardLogos(logoCache.toMap())
            return
        }
        if (logoPublishJob?.isActive == true) return
        logoPublishJob = viewModelScope.launch {
            delay(250L)
            replaceCardLogos(logoCache.toMap())
        }
    }

    internal fun replaceCardLogoState(logos: Map<String, String>) {
        _uiState.value = _uiState.value.copy(cardLogoUrls = logos)
    }

    internal fun scheduleIdleBackdropPreload(urls: List<String>) {
        if (isStartupSettling()) scheduleStartupImageWarmup(urls) else preloadLogoImages(urls)
    }

    /** Saves the rows and the card logos for the next start of the profile. */
    internal suspend fun persistCategoriesCache(categories: List<Category>) = withContext(Dispatchers.IO) {
        homeRowsCacheFile(context, profileManager.getProfileIdSync()).writeText(Gson().toJson(HomeRowsCache(categories, logoCache.toMap())))
    }

    /** Shows the custom rows loaded so far, each at its place in the saved order, in the rows shown. */
    internal fun publishMerged(
        customIds: Set<String>,
        loadedById: Map<String, Category>,
        existingCustomById: Map<String, Category>,
        baseById: Map<String, Category>,
    ) {
        val order = savedCatalogs.map { it.id }
        val merged = _uiState.value.categories.ifEmpty { order.mapNotNull { baseById[it] } }.toMutableList()
        customIds.forEach { id ->
            val row = loadedById[id]?.takeIf { it.items.isNotEmpty() } ?: existingCustomById[id] ?: return@forEach
            val shownAt = merged.indexOfFirst { it.id == id }
            if (shownAt >= 0) {
                merged[shownAt] = row
            } else {
                val before = order.take(order.indexOf(id)).toSet()
                merged.add(merged.indexOfLast { it.id in before } + 1, row)
            }
        }
        _uiState.value = _uiState.value.copy(isLoading = false, categories = merged)
    }

    /** [publishMergedNow] at most every 250 ms. */
    internal fun publishMergedThrottled(
        lastCustomCatalogPublishMs: Ref.LongRef,
        customIds: Set<String>,
        loadedById: ConcurrentHashMap<String, Category>,
        existingCustomById: Map<String, Category>,
        baseById: Map<String, Category>,
    ) {
        if (SystemClock.elapsedRealtime() - lastCustomCatalogPublishMs.element < 250L) return
        publishMergedNow(lastCustomCatalogPublishMs, customIds, loadedById, existingCustomById, baseById)
    }

    /**
     * Near the end of a paged catalog row (five cards or fewer left), its next page is appended; a
     * failed page leaves the row as it is, to be tried again on the next focus.
     */
    internal fun loadNextCatalogPageIfNeeded(rowIndex: Int, itemIndex: Int) {
        val row = _uiState.value.categories.getOrNull(rowIndex) ?: return
        val paging = categoryPaginationStates[row.id] ?: return
        if (!paging.hasMore || itemIndex < row.items.size - 5) return
        val config = savedCatalogs.firstOrNull { it.id == row.id } ?: return
        if (!pagingInFlight.add(row.id)) return
        viewModelScope.launch {
            try {
                val page = withContext(networkDispatcher) {
                    mediaRepository.loadCustomCatalogPage(config, paging.nextSkip, catalogInitialLimit(config))
                }
                _uiState.value = _uiState.value.copy(categories = _uiState.value.categories.map { existing ->
                    if (existing.id != row.id) existing
                    else existing.copy(items = (existing.items + page.items).distinctBy { it.mediaType to it.id })
                })
                categoryPaginationStates[row.id] = CategoryPaginationState(paging.nextSkip + page.items.size, page.hasMore && page.items.isNotEmpty())
            } catch (e: Exception) {
                // The row keeps its items and its paging state.
            } finally {
                pagingInFlight.remove(row.id)
            }
        }
    }

    /** Downloads the offered APK to the cache, reporting progress; the status ends ready to install or failed. */
    fun downloadAppUpdate(update: AppUpdate) {
        _uiState.value = _uiState.value.copy(showAppUpdateDialog = false)
        viewModelScope.launch {
            downloadAppUpdateResult(update, File(context.cacheDir, "updates/${update.tag}.apk"))
                .onSuccess { updateStatusManager.updateStatus(UpdateStatus.ReadyToInstall(it, update)) }
                .onFailure { updateStatusManager.updateStatus(UpdateStatus.Error(it.message ?: "Download failed")) }
        }
    }

    /** Closes the update dialog (the banner stays); [ignoreTag] keeps the tag from prompting again and hides the banner. */
    fun dismissAppUpdate(tag: String, ignoreTag: Boolean) {
        _uiState.value = _uiState.value.copy(showAppUpdateDialog = false)
        if (!ignoreTag) return
        updateStatusManager.setSessionIgnoredTag(tag)
        viewModelScope.launch {
            updatePreferences.setIgnoredTag(tag)
            UpdateStatusCollector<Unit>(this@HomeViewModel, Ref.ObjectRef<UpdateStatus>().apply { element = updateStatusManager.status.value })
                .emit(updateStatusManager.status.value)
        }
    }

    fun addToWatchlist(item: MediaItem) {
        viewModelScope.launch { watchlistRepository.addToWatchlist(item.mediaType, item.id, item) }
    }

    fun removeFromWatchlist(item: MediaItem) {
        viewModelScope.launch { watchlistRepository.removeFromWatchlist(item.mediaType, item.id) }
    }

    /** Marks a title watched, or unwatched again. */
    fun toggleWatched(item: MediaItem) {
        viewModelScope.launch { watchHistoryRepository.toggleWatched(item) }
    }

    /** Drops a title from continue watching. */
    fun removeFromContinueWatching(item: MediaItem) {
        _uiState.value.categories.firstOrNull { it.id == "continue_watching" }?.let { row ->
            val rest = row.copy(items = row.items.filterNot { it.id == item.id && it.mediaType == item.mediaType })
            lastContinueWatchingItems = rest.items
            cwHolder.update(rest)
            // The last title removed takes the row with it.
            applyContinueWatchingPlacement(cachedCwHidden || rest.items.isEmpty(), cachedCwPlacement, rest)
        }
        viewModelScope.launch {
            watchHistoryRepository.removeProgress(item.mediaType, item.id)
            // A title from Trakt stays off the row until Trakt shows newer activity for it.
            resolvedContinueWatching.firstOrNull { it.id == item.id && it.mediaType == item.mediaType }?.let { traktRepository.dismissContinueWatching(it) }
        }
    }

    private suspend fun WatchHistoryRecord.toContinueWatchingItem(): ContinueWatchingItem {
        val type = if (media_type == "tv") MediaType.TV else MediaType.MOVIE
        val details = if (type == MediaType.TV) mediaRepository.getTvDetails(show_tmdb_id) else mediaRepository.getMovieDetails(show_tmdb_id)
        val percent = if (progress > 0f) (progress * 100).toInt()
        else if (duration_seconds > 0) (position_seconds * 100 / duration_seconds).toInt() else 0
        return ContinueWatchingItem(
            id = show_tmdb_id, title = details.title, mediaType = type, progress = percent.coerceIn(0, 100),
            resumePositionSeconds = position_seconds, durationSeconds = duration_seconds, season = season, episode = episode,
            episodeTitle = null, posterPath = details.image, backdropPath = details.backdrop, imdbRating = details.imdbRating,
            duration = details.duration, streamKey = null, year = details.year, streamAddonId = null, isUpNext = false,
            streamTitle = null, traktPlaybackId = null, showTraktId = null, pausedAt = paused_at, updatedAtMs = 0L,
            totalEpisodes = 0, watchedEpisodes = 0, overview = details.overview,
        )
    }

    /** The "installed_apps" row: the pinned apps (all launchable apps when none is pinned) and an All-apps tile. */
    internal suspend fun buildInstalledAppsCategory(): Category {
        val pinned = context.settingsDataStore.data.first()[PINNED_APPS_KEY]
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val installed = installedApps(context)
        val shown = if (pinned.isEmpty()) installed else pinned.mapNotNull { pkg -> installed.firstOrNull { it.first == pkg } }
        val items = shown.mapIndexed { index, (pkg, label) ->
            MediaItem(id = index + 1, title = label, mediaType = MediaType.MOVIE, status = "app:$pkg")
        } + MediaItem(id = 0, title = "All apps", mediaType = MediaType.MOVIE, status = "all_apps")
        return Category("installed_apps", "Apps", items)
    }

    internal fun collectionRowId(group: String) = "collection_row_$group"

    internal fun isCollectionRailConfig(config: CatalogConfig) = config.kind == CatalogKind.COLLECTION_RAIL
    internal fun isCollectionTileConfig(config: CatalogConfig) = config.kind == CatalogKind.COLLECTION
    internal fun isCustomCatalogConfig(config: CatalogConfig) =
        !config.isPreinstalled && !isCollectionRailConfig(config) && !isCollectionTileConfig(config)
    internal fun isHardCappedTop10Catalog(id: String) = id.contains("top10", ignoreCase = true) || id.contains("top_10", ignoreCase = true)
    internal fun catalogInitialLimit(config: CatalogConfig) = if (isHardCappedTop10Catalog(config.id)) 10 else 20

    /** A "Top 10" row keeps its first ten titles. */
    internal fun withTop10CapIfNeeded(category: Category): Category =
        if (isHardCappedTop10Catalog(category.id) || category.title.contains("Top 10", ignoreCase = true)) {
            category.copy(items = category.items.take(10))
        } else category

    internal fun preloadLogoImages(urls: List<String>, maxCount: Int = urls.size) {
        urls.distinct().take(maxCount).forEach { url ->
            context.imageLoader.enqueue(ImageRequest.Builder(context).data(url).build())
        }
    }

    internal fun isStartupSettling() = System.currentTimeMillis() < startupSettledAtMs
    internal fun scheduleStartupImageWarmup(urls: List<String>) {
        viewModelScope.launch {
            kotlinx.coroutines.delay((startupSettledAtMs - System.currentTimeMillis()).coerceAtLeast(0L))
            preloadLogoImages(urls)
        }
    }
    internal fun scheduleStartupHeroHydration(item: MediaItem) {
        viewModelScope.launch {
            kotlinx.coroutines.delay((startupSettledAtMs - System.currentTimeMillis()).coerceAtLeast(0L))
            hydrateHeroDetailsIfNeeded(item)
        }
    }
    internal fun hydrateHeroDetailsIfNeeded(item: MediaItem) {
        if (!isActionableMediaItem(item)) return
        heroJob?.cancel()
        heroJob = viewModelScope.launch { fetchHeroDetails(item, false) }
    }

    /** Apps, channels, cameras and collection tiles have no TMDB details. */
    internal fun isActionableMediaItem(item: MediaItem): Boolean {
        val status = item.status.orEmpty()
        return item.id > 0 && !item.isPlaceholder && !status.startsWith("app:") && status != "all_apps" &&
            !status.startsWith("iptv:") && !status.startsWith("collection:")
    }

    internal suspend fun resolvePrimaryNetworkLogo(type: MediaType, id: Int): String? =
        if (type == MediaType.TV) runCatching { mediaRepository.getTvDetails(id).primaryNetworkLogo }.getOrNull() else null

    internal fun resolveBestOverview(item: MediaItem, text: String): String = text.ifBlank { item.overview }

    /** Stream URLs of the cameras row's cards, by card id. */
    private val cameraStreamUrls = ConcurrentHashMap<String, String>()

    internal fun getCameraStreamUrl(id: String): String? = cameraStreamUrls[id]

    // With a Frigate URL set, its cameras become the cameras row once the rows have loaded.
    init {
        viewModelScope.launch {
            val cameras = runCatching { frigateRepository.getCameras() }.getOrDefault(emptyList())
            if (cameras.isEmpty()) return@launch
            val items = cameras.mapIndexed { index, camera ->
                MediaItem(id = -(index + 1), title = camera.displayName, mediaType = MediaType.MOVIE, image = camera.snapshotUrl, status = "camera:${camera.name}")
                    .also { cameraStreamUrls[it.id.toString()] = camera.streamUrl }
            }
            val row = Category("cameras", "Cameras", items)
            // Row reloads and the continue-watching and watchlist updates rebuild the rows, so the
            // cameras row goes back in whenever a rebuilt list lacks it.
            _uiState.collect { state -> if (!state.isLoading && state.categories.none { it.id == row.id }) addCamerasRow(row) }
        }
    }

    // ---- Favourite TV (on-now) row ----
    internal val iptvNowNextMap = ConcurrentHashMap<String, IptvNowNext>()
    private val liveStreamUrls = ConcurrentHashMap<String, String>()
    private var epgRefreshJob: Job? = null

    init {
        // The Xtream accounts' VOD and series lists load after Home's rows, ahead of the first source search.
        viewModelScope.launch {
            firstLoadDone.await()
            warmXtreamVodCaches()
        }
        startEpgRefreshTimer()
    }

    /** Builds the favourite-TV row once the rows have loaded and reads its now/next again on a timer; a new call starts over. */
    internal fun startEpgRefreshTimer() {
        epgRefreshJob?.cancel()
        epgRefreshJob = viewModelScope.launch {
            firstLoadDone.await()
            buildOnNowRowFromFavorites(iptvRepository.favoriteChannelIds())
            favoriteTvEpgRefreshLoop()
            // Every six (eight on low-RAM devices) minutes the row's now/next is read again.
            while (true) favoriteTvHeroRefresh(_uiState.value.categories.firstOrNull { it.id == "favorite_tv" } ?: Category("favorite_tv", "", emptyList()))
        }
    }

    internal fun isIptvItem(item: MediaItem) = item.status.orEmpty().startsWith("iptv:")
    internal fun getIptvChannelId(item: MediaItem): String? = item.status?.takeIf { it.startsWith("iptv:") }?.removePrefix("iptv:")

    /** The stream of a favourite-TV card, by card id. */
    fun getLiveChannelStreamUrl(id: String): String? = liveStreamUrls[id]

    /** The favourite channels in the order added, as the "favorite_tv" row; keeps each card's now/next and stream. */
    internal suspend fun buildFavoriteTvCategory(): Category {
        val favorites = withContext(networkDispatcher) { iptvRepository.favoriteChannelsWithNowNext() }
        // The parsed guide read again at this moment, so a refresh moves on to the programme now on.
        val current = iptvRepository.reDeriveCachedNowNext(favorites.map { it.first.id }.toSet()).orEmpty()
        val items = favorites.map { (channel, cachedNowNext) ->
            val nowNext = current[channel.id] ?: cachedNowNext
            val item = MediaItem(id = channel.id.hashCode() and Int.MAX_VALUE, title = channel.name, mediaType = MediaType.TV,
                overview = "Live TV", image = channel.logoUrl.orEmpty(), status = "iptv:${channel.id}")
            val key = item.id.toString()
            if (nowNext != null) iptvNowNextMap[key] = nowNext else iptvNowNextMap.remove(key)
            liveStreamUrls[key] = channel.streamUrl
            item
        }
        return Category("favorite_tv", "Favorite TV", items)
    }

    /** Shows the favourite channels among [favoriteIds] as the on-now row (none: no row). */
    internal suspend fun attemptBuildOnNowRow(favoriteIds: Set<String>) {
        val onNow = buildFavoriteTvCategory().let { row -> row.copy(items = row.items.filter { getIptvChannelId(it) in favoriteIds }) }
        if (onNow.items.isNotEmpty()) placeOnNowRow(onNow)
    }

    /**
     * Reads the favourites' now/next again: the row is replaced in place, added when missing, dropped when empty.
     * Nothing is kept between refreshes, so [force] (callers pass false) changes nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    internal suspend fun refreshFavoriteTvEpg(force: Boolean) {
        val fresh = freshFavoriteTvCategory() ?: return
        val shown = _uiState.value.categories.any { it.id == "favorite_tv" }
        when {
            fresh.items.isEmpty() -> if (shown) _uiState.value = _uiState.value.copy(categories = _uiState.value.categories.filterNot { it.id == "favorite_tv" })
            shown -> replaceFavoriteTvCategory(fresh)
            else -> placeOnNowRow(fresh)
        }
    }
}

/** Launchable apps as (package, label), sorted by label; this app is left out. */
internal fun installedApps(context: Context): List<Pair<String, String>> {
    val pm = context.packageManager
    val intents = listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)
        .map { Intent(Intent.ACTION_MAIN).addCategory(it) }
    val apps = intents.flatMap { pm.queryIntentActivities(it, 0) }
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .filter { it.first != context.packageName }
        .distinctBy { it.first }
    return sortInstalledAppsByLabel(apps)
}

/** Opens an app's launch activity; a package without one opens nothing. */
internal fun launchApp(context: Context, packageName: String) {
    val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
