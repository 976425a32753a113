/*
 * Resolves stream sources for one episode and pushes progressive snapshots into a producer
 * channel. It loads addon health, picks series stream addons and checks a per-profile cache. A
 * fresh cache entry ends the call at once, while a stale one is sent as a preliminary result. All
 * addons are then queried in parallel, and each completion merges its streams under a mutex and
 * sends an updated snapshot. The last completion caches the filtered list and closes the channel.
 */
package com.zenvaria.tv.data.repository

import android.util.Log
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.util.AppLogger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun StreamRepository.resolveEpisodeStreamsProgressive(
    scope: ProducerScope<ProgressiveStreamResult>,
    imdbId: String,
    season: Int,
    episode: Int,
    forceRefresh: Boolean,
    tmdbId: Int?,
    tvdbId: Int?,
    genreIds: List<Int>,
    originalLanguage: String,
    title: String,
    airDate: String
) {
    ensureAddonHealthLoaded()
    val allAddons = installedAddonsForSourceResolution()
    val streamAddons = getStreamAddons(allAddons, "series", imdbId)

    val cacheKey = streamCacheKey(
        profileManager.getProfileIdSync(),
        EPISODE_STREAM_CACHE_TYPE,
        imdbId,
        season,
        episode
    )

    // With forceRefresh set, the cache is neither read here nor used as a fallback when no addons
    // exist.
    if (!forceRefresh) {
        val staleCache = synchronized(streamResultCache) {
            streamResultCache[cacheKey]
        }
        if (staleCache != null) {
            if (isStreamCacheFresh(staleCache)) {
                // A fresh hit is reported as 1 of 1, final, and the channel is closed, so no addon
                // is queried.
                scope.trySend(ProgressiveStreamResult(staleCache.result.streams, staleCache.result.subtitles, 1, 1, true))
                scope.close()
                return
            }
            // A stale entry goes out as 0 of 1, not final, so old streams can be shown while the
            // addon queries run and replace it.
            scope.trySend(ProgressiveStreamResult(staleCache.result.streams, staleCache.result.subtitles, 0, 1, false))
        }
    }

    // Ordering by health bias affects only launch order; the order in which results arrive still
    // depends on each addon.
    val prioritizedAddons = streamAddons.sortedByDescending { getAddonHealthBias(it.id) }

    if (prioritizedAddons.isEmpty()) {
        Log.w(TAG, "[StreamFetch][Episode] no enabled streaming addons imdbId=$imdbId season=$season episode=$episode")
        AppLogger.breadcrumb("Sources", "episode_no_stream_addons season_set=${season > 0} episode_set=${episode > 0}", "warning")
        if (!forceRefresh) {
            val fallback = synchronized(streamResultCache) { streamResultCache[cacheKey] }
            if (fallback != null) {
                scope.trySend(ProgressiveStreamResult(fallback.result.streams, fallback.result.subtitles, 1, 1, true))
                scope.close()
                return
            }
        }
        // With nothing to query, an empty final result reported as 0 of 0 still ends the stream
        // for the collector.
        scope.trySend(ProgressiveStreamResult(emptyList(), emptyList(), 0, 0, true))
        scope.close()
        return
    }

    Log.d(TAG, "[StreamFetch][Episode] querying addons imdbId=$imdbId season=$season episode=$episode stremio=${prioritizedAddons.size}")

    // The mutex guards aggregatedStreams and completed, which every launched coroutine updates.
    val mutex = Mutex()
    val aggregatedStreams = mutableListOf<StreamSource>()
    var completed = 0
    val totalAddons = prioritizedAddons.size

    // Launch parallel fetch jobs for each stream addon
    coroutineScope {
        for (addon in prioritizedAddons) {
            launch {
                val addonStreams = try {
                    fetchEpisodeStreamsFromAddon(addon, imdbId, season, episode, tmdbId, tvdbId, genreIds, originalLanguage, title, airDate)
                } catch (e: Exception) {
                    Log.e(TAG, "[StreamFetch][Episode] stremio addon ${addon.id} failed", e)
                    AppLogger.recordException(
                        e,
                        mapOf(
                            "error_area" to "StreamRepository",
                            "source_phase" to "episode_addon_parallel",
                            "addon_id" to addon.id,
                            "season_set" to (season > 0).toString(),
                            "episode_set" to (episode > 0).toString()
                        )
                    )
                    // A failed addon yields an empty list so it still counts toward completed and
                    // the final emission is reached.
                    emptyList()
                }

                mutex.withLock {
                    aggregatedStreams.addAll(addonStreams)
                    completed++

                    val deduped = aggregatedStreams
                        .filter {
                            // The whole aggregate is re-filtered on every completion, so each
                            // snapshot holds all streams seen so far; blank and magnet URLs are
                            // dropped.
                            val url = it.url?.trim().orEmpty()
                            url.isNotBlank() && !url.startsWith("magnet:", ignoreCase = true)
                        }
                        .distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" }
                    val filtered = applyQualityRegexFilters(deduped)
                    // With 3 addons the sends are 1/3, 2/3 and 3/3, and only the third is final.
                    val isFinal = completed == totalAddons

                    if (isFinal) {
                        val resultToCache = StreamResult(filtered, emptyList())
                        synchronized(streamResultCache) {
                            streamResultCache[cacheKey] = StreamRepository.CachedStreamResult(resultToCache, System.currentTimeMillis())
                        }
                        if (filtered.isEmpty()) {
                            AppLogger.breadcrumb("Sources", "episode_sources_final_empty total_addons=$totalAddons season_set=${season > 0} episode_set=${episode > 0}", "warning")
                        }
                    }

                    val result = ProgressiveStreamResult(filtered, emptyList(), completed, totalAddons, isFinal)
                    scope.trySend(result)
                    // Closing happens inside the lock right after the final send, after every
                    // addon has already taken its turn.
                    if (isFinal) scope.close()
                }
            }
        }
    }
}
