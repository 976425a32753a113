/*
 * Collects the repository's config flow and marks the screen as configured when an enabled
 * playlist has an M3U URL, or when both a Stalker portal URL and a MAC address are set. It reloads
 * channels whenever the config's sync signature changes. Each kind of background work (loading,
 * guide warm-up, backfill, visible-guide passes, session saving, cloud push) keeps its latest job
 * in a field, and starting a new one cancels the previous job first. Edits to favourites, hidden
 * groups and group order go through updateSnapshot, which copies only those lists into the newest
 * state.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.IptvSnapshot
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.IptvConfig
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.IptvTvSessionState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Live TV: loads the playlists' channels and guide into [uiState] and keeps favourites and the session. */
@HiltViewModel
class TvViewModel @Inject constructor(
    val iptvRepository: IptvRepository,
    private val cloudSyncRepository: CloudSyncRepository
) : ViewModel() {
    /**
     * Written directly by mergeNowNext, updateSnapshot and the error path, and through setUiState
     * for whole-snapshot replacements.
     */
    internal val _uiState = MutableStateFlow(TvUiState())
    val uiState: StateFlow<TvUiState> = _uiState.asStateFlow()

    /**
     * Only setUiState increments this, so guide merges and list edits leave it unchanged.
     */
    internal var preparedContentRevision = 0L
    /**
     * prefetchCategoryEpg replaces this job on every call, so only the newest visible-guide pass
     * keeps running.
     */
    internal var visibleEpgRefreshJob: Job? = null
    private var loadJob: Job? = null
    private var warmupJob: Job? = null
    private var backfillJob: Job? = null
    private var sessionJob: Job? = null
    private var cloudSyncJob: Job? = null

    private val _session = MutableStateFlow(IptvTvSessionState())
    val session: StateFlow<IptvTvSessionState> = _session.asStateFlow()

    init {
        viewModelScope.launch {
            // The session is restored before the first config arrives, so it is already in place
            // when the first refresh runs.
            _session.value = iptvRepository.loadTvSessionState()
            // Null means no config has been seen yet. The first configured config then takes the
            // refresh(false, false, true) path instead of refreshForIptvFlag.
            var lastSignature: String? = null
            iptvRepository.observeConfig().collect { config ->
                val configured = config.playlists.any { it.enabled && it.m3uUrl.isNotBlank() } ||
                    (config.stalkerPortalUrl.isNotBlank() && config.stalkerMacAddress.isNotBlank())
                // configLoaded becomes true on the first emission, even when nothing is
                // configured.
                _uiState.value = _uiState.value.copy(config = config, isConfigured = configured, configLoaded = true)
                val signature = syncSignature(config)
                // A changed config (edited here or pulled from the cloud) refreshes softly.
                if (configured && signature != lastSignature) {
                    if (lastSignature == null) refresh(false, false, true) else refreshForIptvFlag()
                }
                // Updated on every emission, including unconfigured ones. If the first config is
                // unconfigured, a later configured one goes through refreshForIptvFlag.
                lastSignature = signature
            }
        }
    }

    /** Reloads channels (from the network when [force]) and the guide; [showLoading] shows progress on a first load. */
    fun refresh(force: Boolean = false, forceEpg: Boolean = false, showLoading: Boolean = true) {
        // A newer refresh supersedes an older one; the cancelled load ends in the
        // CancellationException branch below.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val hasExisting = _uiState.value.snapshot.channels.isNotEmpty()
            // The spinner only appears when no channels are shown yet, so a reload keeps the
            // current list on screen.
            if (showLoading && !hasExisting) _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val snapshot = loadRefreshSnapshot(force, forceEpg, showLoading, hasExisting)
                if (hasExisting) {
                    setUiState(_uiState.value.copy(snapshot = snapshot))
                    applyRefreshedChannels(snapshot.channels)
                } else {
                    // The warm-up and backfill that follow read _uiState, so they must start after
                    // this write. They run only on a first load.
                    setUiState(_uiState.value.copy(false, null, null, 100, snapshot = snapshot))
                    startFullEpgWarmup()
                    startCompleteEpgBackfill()
                }
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer refresh is not reported as an
                // error.
                throw e
            } catch (e: Exception) {
                // The previous snapshot is kept; only the loading flags and the error change.
                _uiState.value = _uiState.value.copy(isLoading = false, loadingMessage = null, error = e.message ?: "Failed to load channels")
            }
        }
    }

    /**
     * Returns null when no channels are loaded, so an empty snapshot is never offered as a
     * fallback.
     */
    internal fun refreshSnapshotFallback(): IptvSnapshot? = _uiState.value.snapshot.takeIf { it.channels.isNotEmpty() }

    internal fun setUiState(state: TvUiState) {
        preparedContentRevision++
        _uiState.value = state
    }

    internal fun syncSignature(config: IptvConfig): String = config.syncSignature()

    /**
     * An entry whose now, next and upcoming are all empty counts as having no data, the same as a
     * missing entry.
     */
    internal fun hasProgramData(nowNext: IptvNowNext?): Boolean =
        nowNext != null && (nowNext.now != null || nowNext.next != null || nowNext.upcoming.isNotEmpty())

    /**
     * Map plus: each entry replaces the guide of the same channel id, and channels not in entries
     * keep theirs. The state is read at merge time.
     */
    internal fun mergeNowNext(entries: Map<String, IptvNowNext>) {
        val current = _uiState.value
        _uiState.value = current.copy(snapshot = current.snapshot.copy(nowNext = current.snapshot.nowNext + entries))
    }

    /** Re-derives now/next from the cached guide (all channels when [channelIds] is null). */
    internal suspend fun refreshGuideFromCache(channelIds: Set<String>? = null) {
        val ids = channelIds ?: _uiState.value.snapshot.channels.map { it.id }.toSet()
        // A null or empty result leaves the state untouched.
        reDeriveCachedGuide(ids)?.takeIf { it.isNotEmpty() }?.let(::mergeNowNext)
    }

    /**
     * Example: 200 channels, 50 of them with program data → 0.25. With no channels the result is
     * 0, which avoids dividing by zero.
     */
    internal fun epgCoverageRatio(snapshot: IptvSnapshot): Float =
        if (snapshot.channels.isEmpty()) 0f
        else snapshot.channels.count { hasProgramData(snapshot.nowNext[it.id]) }.toFloat() / snapshot.channels.size

    /** Channel counts are reported in buckets, not exactly. */
    internal fun countBucket(count: Int): String = when {
        // Bounds are inclusive: 100 → "0-100", 101 → "101-1000", 10_001 → "10000+". Zero and
        // negative counts fall in the first bucket.
        count <= 100 -> "0-100"
        count <= 1_000 -> "101-1000"
        count <= 10_000 -> "1001-10000"
        else -> "10000+"
    }

    /**
     * The channel list and the missing count are taken once, here, so the warm-up works from this
     * snapshot even if the state changes later.
     */
    internal fun startFullEpgWarmup() {
        val channels = _uiState.value.snapshot.channels
        val missing = channels.count { !hasProgramData(_uiState.value.snapshot.nowNext[it.id]) }
        warmupJob?.cancel()
        warmupJob = viewModelScope.launch { fullEpgWarmup(channels, missing) }
    }

    internal fun startCompleteEpgBackfill() {
        // Captured before launching, so the coverage ratio and channels describe the state at call
        // time.
        val state = _uiState.value
        backfillJob?.cancel()
        backfillJob = viewModelScope.launch {
            completeEpgBackfill(state.snapshot.channels, epgCoverageRatio(state.snapshot), state)
        }
    }

    /** Guide passes for the channels the screen shows: first paint, eager, then the rest. */
    fun prefetchCategoryEpg(orderedIds: List<String>, selectedChannelId: String?) {
        visibleEpgRefreshJob?.cancel()
        visibleEpgRefreshJob = viewModelScope.launch {
            prefetchVisibleCategoryEpg(8, 24, 0, orderedIds, selectedChannelId)
        }
    }

    /**
     * The list returned by the repository replaces the snapshot's list through updateSnapshot's
     * merge.
     */
    fun toggleFavoriteChannel(channelId: String) = updateSnapshot { it.copy(favoriteChannels = iptvRepository.toggleFavoriteChannel(channelId)) }

    fun toggleFavoriteGroup(group: String) = updateSnapshot { it.copy(favoriteGroups = iptvRepository.toggleFavoriteGroup(group)) }

    fun toggleHiddenGroup(group: String) = updateSnapshot { it.copy(hiddenGroups = iptvRepository.toggleHiddenGroup(group)) }

    /** Moves [group] by [delta] places in the group order, or to the top when [delta] is null. */
    fun moveGroup(group: String, delta: Int?) = updateSnapshot { snapshot ->
        val order = (snapshot.groupOrder + snapshot.groups.keys).distinct().toMutableList()
        // The saved order comes first, followed by groups not yet in it; distinct keeps the first
        // occurrence. Example: groupOrder [B] with groups {A, B, C} → [B, A, C]. Moving C by -1
        // gives from = 2, leaving [B, A], and inserting at 1 gives [B, C, A].
        val from = order.indexOf(group)
        // An unknown group leaves the snapshot unchanged, and nothing is saved.
        if (from < 0) return@updateSnapshot snapshot
        order.removeAt(from)
        // The index is clamped against the list after removal. Example: [A, B, C] with A moved by
        // +5 → [B, C], the target 5 becomes 2 → [B, C, A].
        order.add(if (delta == null) 0 else (from + delta).coerceIn(0, order.size), group)
        snapshot.copy(groupOrder = iptvRepository.saveGroupOrder(order))
    }

    private fun updateSnapshot(change: suspend (IptvSnapshot) -> IptvSnapshot) {
        viewModelScope.launch {
            // change suspends, for example on a repository write, so the snapshot may be replaced
            // before it returns.
            val changed = change(_uiState.value.snapshot)
            // Only the edited lists are taken over: channels and guide may have changed meanwhile.
            val current = _uiState.value
            _uiState.value = current.copy(
                snapshot = current.snapshot.copy(
                    favoriteGroups = changed.favoriteGroups, favoriteChannels = changed.favoriteChannels,
                    hiddenGroups = changed.hiddenGroups, groupOrder = changed.groupOrder
                )
            )
        }
    }

    /** Remembers the playing channel and category for the next visit. */
    fun rememberSession(channelId: String, groupName: String) {
        val previous = _session.value
        val state = IptvTvSessionState(channelId, groupName, "GUIDE", hasOpenedBefore = true)
        // An identical session writes nothing and starts no job.
        if (state == previous) return
        _session.value = state
        sessionJob?.cancel()
        // Passes whether this is the first visit and whether the channel changed. A rapid switch
        // cancels the save still running for the previous channel.
        sessionJob = viewModelScope.launch { rememberTvSession(!previous.hasOpenedBefore, previous.lastChannelId != channelId, state) }
    }

    /** Pushes the profile's IPTV state (the session travels in the cloud payload); a newer push replaces a waiting one. */
    internal fun scheduleIptvCloudSync() {
        cloudSyncJob?.cancel()
        // Push failures are swallowed; the UI state is not touched.
        cloudSyncJob = viewModelScope.launch { runCatching { cloudSyncRepository.pushToCloud() } }
    }
}
