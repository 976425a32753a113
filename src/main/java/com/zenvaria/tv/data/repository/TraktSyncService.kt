package com.zenvaria.tv.data.repository

import android.content.Context
import com.zenvaria.tv.data.api.SupabaseApi
import com.zenvaria.tv.data.api.TraktApi
import com.zenvaria.tv.data.api.TraktHistoryBody
import com.zenvaria.tv.data.api.TraktIds
import com.zenvaria.tv.data.api.TraktMovieId
import com.zenvaria.tv.data.api.WatchHistoryRecord
import com.zenvaria.tv.data.api.WatchedEpisodeRecord
import com.zenvaria.tv.data.api.WatchedMovieRecord
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore

/**
 * Keeps the active profile's watched movies, watched episodes and playback history the same on
 * Trakt and in the cloud account's Supabase tables (watched_episodes, watched_movies, watch_history,
 * sync_state). Supabase calls carry the signed-in session's token.
 */
@Singleton
class TraktSyncService @Inject constructor(
    @ApplicationContext private val context: Context,
    val traktApi: TraktApi,
    private val supabaseApiProvider: dagger.Lazy<SupabaseApi>,
    private val traktRepository: TraktRepository,
    private val profileManager: ProfileManager,
) {
    enum class SyncState { IDLE, SYNCING, COMPLETED, FAILED }

    /** Counts of one sync run: rows written to Supabase, items added to Trakt, stale rows removed. */
    data class SyncSummary(val episodesToSupabase: Int, val moviesToSupabase: Int, val addedToTrakt: Int, val staleRemoved: Int)

    val supabaseApi: SupabaseApi get() = supabaseApiProvider.get()
    val clientId: String get() = traktRepository.clientId

    private val _syncState = MutableStateFlow(SyncState.IDLE)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    fun activeProfileId(): String = profileManager.getProfileIdSync()

    /** "show_tmdb:<id>:<s>:<e>", or null without a usable show id or episode number. */
    fun buildEpisodeKey(showImdbId: Any?, showTraktId: Int?, showTmdbId: Int, season: Int, episode: Int): String? =
        if (showTmdbId <= 0 || season < 0 || episode <= 0) null else "show_tmdb:$showTmdbId:$season:$episode"

    /** True when [time] is later than [other] (or other is absent); unreadable times compare as text. */
    fun isAfter(time: String, other: String?): Boolean {
        if (other.isNullOrBlank()) return true
        val a = runCatching { Instant.parse(time) }.getOrNull()
        val b = runCatching { Instant.parse(other) }.getOrNull()
        return if (a != null && b != null) a.isAfter(b) else time > other
    }

    /** Runs [block] with "Bearer <session token>" of the signed-in cloud account. */
    suspend fun <T> executeSupabaseCall(label: String, block: suspend (String) -> T): T {
        val token = context.dataStore.data.first()[AuthRepository.PrefsKeys.ACCESS_TOKEN]
            ?: throw IllegalStateException("$label: not signed in")
        return block("Bearer $token")
    }

    private suspend fun userId(): String =
        context.dataStore.data.first()[AuthRepository.PrefsKeys.USER_ID] ?: throw IllegalStateException("not signed in")

    private suspend fun <T> pages(pageSize: Int, fetch: suspend (Int) -> List<T>): List<T> {
        val all = mutableListOf<T>()
        for (page in 1..50) {
            val items = fetch(page)
            all += items
            if (items.size < pageSize) break
        }
        return all
    }

    /**
     * One two-way sync for the active profile: Trakt's watched episodes and movies are written to
     * Supabase, Supabase rows Trakt lacks are added to Trakt's history, Trakt's paused playback is
     * written to watch_history and Trakt rows there that Trakt no longer holds are deleted.
     * Skipped (all counts 0) when Trakt shows no activity since the stored sync state.
     */
    suspend fun syncWatchedState(): Result<SyncSummary> = runCatching {
        _syncState.value = SyncState.SYNCING
        profileManager.getProfileId()
        val auth = traktRepository.authorization() ?: throw IllegalStateException("Trakt not connected")
        val userId = userId()
        val lastActivities = FetchLastActivitiesAction(this)(auth)
        val state = executeSupabaseCall("sync state") { fetchSyncStates(it, userId) }.firstOrNull()
        if (lastActivities.all != null && state?.lastSyncAt != null && !isAfter(lastActivities.all, state.lastSyncAt)) {
            return@runCatching SyncSummary(0, 0, 0, 0)
        }

        val (episodes, _) = buildWatchedEpisodesFromShowProgress(traktApi.getWatchedShows(auth, clientId), userId)
        episodes.chunked(500).forEach { chunk -> executeSupabaseCall("upsert episodes") { BulkUpsertWatchedEpisodesAction(this, chunk)(it) } }
        val movies = pages(100) { fetchHistoryMoviesPage(auth, it, 100) }.mapNotNull { entry ->
            val tmdb = entry.movie?.ids?.tmdb ?: return@mapNotNull null
            val at = entry.watchedAt ?: return@mapNotNull null
            WatchedMovieRecord(userId, activeProfileId(), tmdb, true, at, "trakt", at)
        }.distinctBy { it.tmdbId }
        movies.chunked(500).forEach { chunk -> executeSupabaseCall("upsert movies") { BulkUpsertWatchedMoviesAction(this, chunk)(it) } }

        val traktEpisodeKeys = episodes.map { "${it.showTmdbId}:${it.seasonNumber}:${it.episodeNumber}" }.toSet()
        val cloudEpisodes = executeSupabaseCall("watched episodes") { token -> pages(500) { fetchWatchedEpisodesPage(token, userId, (it - 1) * 500, 500) } }
        var added = 0
        cloudEpisodes.filter { it.source != "trakt" && "${it.showTmdbId}:${it.seasonNumber}:${it.episodeNumber}" !in traktEpisodeKeys }.forEach {
            addEpisodeToHistory(auth, it.showTmdbId, it.seasonNumber, it.episodeNumber)
            added++
        }
        val traktMovieIds = movies.map { it.tmdbId }.toSet()
        val cloudMovies = executeSupabaseCall("watched movies") { token -> pages(500) { fetchWatchedMoviesPage(token, userId, (it - 1) * 500, 500) } }
        cloudMovies.filter { it.source != "trakt" && it.tmdbId !in traktMovieIds }.forEach {
            addMovieToHistory(auth, it.tmdbId)
            added++
        }

        val playback = pages(100) { fetchPlaybackProgressPage(auth, it, 100) }.mapNotNull { item ->
            val isEpisode = item.episode != null
            val tmdb = (if (isEpisode) item.show?.ids?.tmdb else item.movie?.ids?.tmdb) ?: return@mapNotNull null
            WatchHistoryRecord(user_id = userId, profile_id = activeProfileId(), media_type = if (isEpisode) "tv" else "movie",
                show_tmdb_id = tmdb, season = item.episode?.season, episode = item.episode?.number, progress = item.progress / 100f,
                paused_at = item.pausedAt, updated_at = item.pausedAt, source = "trakt")
        }
        playback.forEach { record -> executeSupabaseCall("upsert history") { UpsertWatchHistoryAction(this, record)(it) } }
        val playbackKeys = playback.map { "${it.media_type}:${it.show_tmdb_id}:${it.season}:${it.episode}" }.toSet()
        val cloudHistory = executeSupabaseCall("watch history") { token ->
            pages(500) { fetchSupabaseWatchHistoryPage(token, userId, "eq.trakt", 500, (it - 1) * 500) }
        }
        val stale = cloudHistory.filter { "${it.media_type}:${it.show_tmdb_id}:${it.season}:${it.episode}" !in playbackKeys }.mapNotNull { it.id }
        cleanupTraktPlaybackProgress(stale, Semaphore(3))
        SyncSummary(episodes.size, movies.size, added, stale.size)
    }.also { _syncState.value = if (it.isSuccess) SyncState.COMPLETED else SyncState.FAILED }

    /** Marks an episode watched in Supabase only and clears its progress row. */
    suspend fun markEpisodeWatched(showTmdbId: Int, season: Int, episode: Int, showTraktId: Int? = null) {
        val userId = userId()
        executeSupabaseCall("mark episode watched") { token ->
            insertWatchedEpisode(token, userId, showTmdbId, season, episode, showTraktId, Instant.now().toString())
            deleteTvWatchHistory(token, userId, showTmdbId, season, episode)
        }
    }

    /**
     * Marks a movie watched in the cloud account's watched_movies and clears its playback row; with
     * Trakt connected, it joins Trakt's history and its paused playback there is removed.
     */
    suspend fun markMovieWatched(tmdbId: Int) {
        val userId = userId()
        val now = Instant.now().toString()
        executeSupabaseCall("mark movie watched") { token ->
            MarkMovieWatchedAction(this, WatchedMovieRecord(userId, activeProfileId(), tmdbId, true, now, "app"))(token)
            DeleteMovieWatchHistoryAction(this, userId, tmdbId)(token)
        }
        val auth = traktRepository.authorization() ?: return
        addMovieToHistory(auth, tmdbId)
        pages(100) { fetchPlaybackProgressPage(auth, it, 100) }.filter { it.movie?.ids?.tmdb == tmdbId }
            .forEach { removePlaybackItem(auth, it.id) }
    }

    /** Deletes the movie's watched_movies row; with Trakt connected, its watches leave Trakt's history. */
    suspend fun markMovieUnwatched(tmdbId: Int) {
        val userId = userId()
        executeSupabaseCall("mark movie unwatched") { MarkMovieUnwatchedAction(this, userId, tmdbId)(it) }
        val auth = traktRepository.authorization() ?: return
        traktApi.removeFromHistory(auth, clientId, "2", TraktHistoryBody(movies = listOf(TraktMovieId(ids = TraktIds(tmdb = tmdbId)))))
    }

    /** TMDB ids of the movies watched according to the cloud account's watched_movies. */
    suspend fun getWatchedMovieIds(): Set<Int> {
        val userId = userId()
        return executeSupabaseCall("watched movies") { token -> pages(500) { fetchWatchedMoviesPage(token, userId, (it - 1) * 500, 500) } }
            .filter { it.watched }.map { it.tmdbId }.toSet()
    }

    suspend fun markEpisodeUnwatched(showTmdbId: Int, season: Int, episode: Int) {
        val userId = userId()
        executeSupabaseCall("mark episode unwatched") { deleteWatchedEpisode(it, userId, showTmdbId, season, episode) }
    }

    /** Keys "show_tmdb:<id>:<s>:<e>" of the show's episodes watched according to Supabase. */
    suspend fun getWatchedEpisodesForShow(showTmdbId: Int): Set<String> {
        val userId = userId()
        return executeSupabaseCall("watched episodes for show") { fetchWatchedEpisodesForShow(it, userId, showTmdbId) }
            .mapNotNull { buildEpisodeKey(it.showImdbId, it.showTraktId, it.showTmdbId, it.seasonNumber, it.episodeNumber) }.toSet()
    }

    /** The active profile's newest playback rows (at most 500). */
    suspend fun getWatchHistory(): List<WatchHistoryRecord> {
        val userId = userId()
        return executeSupabaseCall("watch history") { fetchWatchHistoryRecords(it, userId) }
    }

    suspend fun saveWatchHistory(record: WatchHistoryRecord) =
        executeSupabaseCall("save progress") { UpsertWatchHistoryAction(this, record.copy(user_id = userId(), profile_id = activeProfileId()))(it) }

    suspend fun removeWatchHistory(tmdbId: Int, season: Int?, episode: Int?) {
        val userId = userId()
        executeSupabaseCall("remove history") { token ->
            if (season != null && episode != null) deleteTvWatchHistory(token, userId, tmdbId, season, episode)
            else DeleteMovieWatchHistoryAction(this, userId, tmdbId)(token)
        }
    }
}
