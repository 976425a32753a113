/*
 * Collapses watched shows into one record per episode key, keeping the latest watch time, and
 * returns those records with a count of dropped older duplicates. Each show runs as its own async
 * task, with at most five running at once, and all tasks write through upsertEpisode into one
 * mutex-guarded, insertion-ordered map. Shows lacking a TMDB id and episodes with a blank
 * last-watched time are skipped.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchedShow
import com.zenvaria.tv.data.api.WatchedEpisodeRecord
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal suspend fun TraktSyncService.buildWatchedEpisodesFromShowProgress(
    items: List<TraktWatchedShow>,
    userId: String
): Pair<List<WatchedEpisodeRecord>, Int> = coroutineScope {
    val byKey = linkedMapOf<String, WatchedEpisodeRecord>()
    val lock = Mutex()
    // A plain var, incremented only inside lock.withLock, which serializes the concurrent upserts.
    var filtered = 0
    val skippedShows = AtomicInteger(0)
    val skippedEpisodes = AtomicInteger(0)
    val semaphore = Semaphore(5)

    // Keeps the most recent watch per episode key; older duplicates are counted as filtered.
    suspend fun upsertEpisode(
        showTmdb: Int,
        showTrakt: Int?,
        season: Int,
        episode: Int,
        watchedAtRaw: String
    ) {
        // When no key can be built, the episode is dropped without being counted as filtered.
        val key = buildEpisodeKey(null, showTrakt, showTmdb, season, episode) ?: return
        lock.withLock {
            val existing = byKey[key]
            // Whenever isAfter returns false for the incoming time against the stored one, the
            // stored record stays and filtered goes up by one.
            if (existing != null && !isAfter(watchedAtRaw, existing.watchedAt)) {
                filtered++
            } else {
                byKey[key] = WatchedEpisodeRecord(
                    userId = userId,
                    profileId = activeProfileId(),
                    showTmdbId = showTmdb,
                    seasonNumber = season,
                    episodeNumber = episode,
                    showTraktId = showTrakt,
                    watched = true,
                    watchedAt = watchedAtRaw,
                    source = "trakt",
                    traktModifiedAt = watchedAtRaw
                )
            }
        }
    }

    items.map { entry ->
        async {
            semaphore.withPermit {
                val showTmdb = entry.show.ids.tmdb
                if (showTmdb == null) {
                    skippedShows.incrementAndGet()
                    // Leaves only this show's permit block, so the permit is released and the
                    // other shows carry on.
                    return@withPermit
                }
                val showTrakt = entry.show.ids.trakt
                entry.seasons.orEmpty().forEach { season ->
                    season.episodes.orEmpty().forEach { episode ->
                        val watchedAtRaw = episode.lastWatchedAt
                        if (watchedAtRaw.isNullOrBlank()) {
                            skippedEpisodes.incrementAndGet()
                        } else {
                            upsertEpisode(showTmdb, showTrakt, season.number, episode.number, watchedAtRaw)
                        }
                    }
                }
            }
        }
    }.awaitAll()

    // Records come out in the order each key was first inserted.
    byKey.values.toList() to filtered
}
