/*
 * Resolves the streams for one movie by IMDb id and pushes merged results into a producer flow as
 * each addon finishes. A fresh cache hit is sent as a final result and closes the flow at once. A
 * stale entry is sent first as a non-final preview while the addons are queried again. Each addon
 * is fetched in its own coroutine on launchScope, and a shared mutex guards the growing result
 * list. The coroutine that completes the last addon writes the cache and closes the flow.
 */
package com.zenvaria.tv.data.repository

import android.util.Log
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs inside the flow's producer; launchScope has to outlive every addon coroutine, or the final
 * result is never sent and the flow never closes.
 */
internal suspend fun StreamRepository.resolveMovieStreamsProgressiveBody(
    launchScope: CoroutineScope,
    imdbId: String,
    forceRefresh: Boolean,
    flowScope: ProducerScope<ProgressiveStreamResult>,
) {
    ensureAddonHealthLoaded()
    val sourceAddons = installedAddonsForSourceResolution()
    val stremioAddons = getStreamAddons(sourceAddons, "movie", imdbId)
    // The profile id is part of the key, so each profile has its own cache entry.
    val cacheKey = streamCacheKey(profileManager.getProfileIdSync(), "movie", imdbId)

    if (!forceRefresh) {
        var staleCached: StreamRepository.CachedStreamResult? = null
        synchronized(streamResultCache) {
            streamResultCache[cacheKey]?.let { cached ->
                if (isStreamCacheFresh(cached)) {
                    flowScope.trySend(
                        ProgressiveStreamResult(
                            cached.result.streams,
                            cached.result.subtitles,
                            1,
                            1,
                            isFinal = true
                        )
                    )
                    flowScope.close()
                    // This return leaves the whole function from inside the lock, so no addon is
                    // queried.
                    return
                }
                staleCached = cached
            }
        }
        // Copying into a local val lets the compiler smart-cast a var that the lambda assigned.
        val stale = staleCached
        if (stale != null) {
            // Progress 0 of 1 with isFinal false marks this as a preview, and later emissions
            // replace it.
            flowScope.trySend(
                ProgressiveStreamResult(
                    stale.result.streams,
                    stale.result.subtitles,
                    0,
                    1,
                    isFinal = false
                )
            )
        }
    }

    // Addons with a higher health bias are launched first, but they still complete in the order
    // they respond.
    val orderedStremioAddons = stremioAddons.sortedByDescending {
        getAddonHealthBias(it.id)
    }
    if (orderedStremioAddons.isEmpty()) {
        Log.w(TAG, "[StreamFetch][Movie] no enabled streaming addons imdbId=$imdbId")
        AppLogger.breadcrumb("Sources", "movie_no_stream_addons", "warning")
        // With no addons, any cached entry, fresh or stale, is returned as final unless
        // forceRefresh is set.
        if (!forceRefresh) {
            val cached = synchronized(streamResultCache) {
                streamResultCache[cacheKey]
            }
            if (cached != null) {
                flowScope.trySend(
                    ProgressiveStreamResult(
                        cached.result.streams,
                        cached.result.subtitles,
                        1,
                        1,
                        isFinal = true
                    )
                )
                flowScope.close()
                return
            }
        }
        // A total of 0 tells the caller that nothing was queried.
        flowScope.trySend(ProgressiveStreamResult(emptyList(), emptyList(), 0, 0, isFinal = true))
        flowScope.close()
        return
    }
    Log.d(TAG, "[StreamFetch][Movie] querying addons imdbId=$imdbId stremio=${orderedStremioAddons.size}")

    val mutex = Mutex()
    val accumulated = mutableListOf<StreamSource>()
    // Only read and incremented while holding the mutex.
    var completedCount = 0
    val total = orderedStremioAddons.size

    orderedStremioAddons.forEach { addon ->
        launchScope.launch {
            // A failed addon counts as completed with no streams, so one error cannot hold back
            // the final result.
            val addonStreams = try {
                fetchMovieStreamsFromAddon(addon, imdbId)
            } catch (e: Exception) {
                Log.e(TAG, "[StreamFetch][Movie] stremio addon ${addon.id} failed", e)
                AppLogger.recordException(
                    e,
                    mapOf("error_area" to "StreamRepository", "source_phase" to "movie_addon_parallel", "addon_id" to addon.id)
                )
                emptyList()
            }
            mutex.withLock {
                accumulated.addAll(addonStreams)
                completedCount++
                // Drop blank and magnet links, then dedupe by trimmed url and source.
                val dedupedMerged = accumulated
                    .filter {
                        val streamUrl = it.url?.trim().orEmpty()
                        streamUrl.isNotBlank() && !streamUrl.startsWith("magnet:", ignoreCase = true)
                    }
                    .distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" }
                // The whole accumulated list is filtered again on every completion, so each
                // emission is a full snapshot; with three addons the emissions carry 1/3, 2/3 and
                // 3/3.
                val mergedFiltered = applyQualityRegexFilters(dedupedMerged)
                if (completedCount == total) {
                    // Subtitles stay empty here, and the cache stores the already filtered list.
                    val final = StreamResult(mergedFiltered, emptyList())
                    synchronized(streamResultCache) {
                        streamResultCache[cacheKey] = StreamRepository.CachedStreamResult(final, System.currentTimeMillis())
                    }
                    if (mergedFiltered.isEmpty()) {
                        AppLogger.breadcrumb(
                            "Sources",
                            "movie_sources_final_empty total_addons=$total",
                            "warning"
                        )
                    }
                }
                val progressive = ProgressiveStreamResult(
                    mergedFiltered,
                    emptyList(),
                    completedCount,
                    total,
                    isFinal = completedCount == total
                )
                // trySend does not suspend while the mutex is held; if the channel rejects the
                // send, that result is dropped.
                flowScope.trySend(progressive)
                // The flow is closed only by the coroutine whose increment makes completedCount
                // equal total.
                if (progressive.isFinal) {
                    flowScope.close()
                }
            }
        }
    }
}
