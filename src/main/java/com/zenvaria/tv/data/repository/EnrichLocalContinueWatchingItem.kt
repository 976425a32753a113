/*
 * Fills gaps in a locally stored continue-watching item with TMDB metadata, and returns the item
 * unchanged when nothing is missing. TV items get show details and, when the episode is known but
 * its title or episode count is missing, season details; every other item gets movie details.
 * Season requests go through a cache of deferreds keyed by show id and season, so concurrent
 * enrichments for one season all await a single fetch launched in the caller's scope. A failed
 * request falls back to the stored values, and a failed copy returns the original item.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbSeasonDetails
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.Constants
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Runs as a suspend function of a scope; the scope is used only to launch the shared season fetch.
 */
internal class EnrichLocalContinueWatchingItem(
    private val item: ContinueWatchingItem,
    private val repository: TraktRepository,
    private val seasonCache: ConcurrentHashMap<Pair<Int, Int>, Deferred<TmdbSeasonDetails?>>
) : suspend (CoroutineScope) -> ContinueWatchingItem? {
    override suspend fun invoke(scope: CoroutineScope): ContinueWatchingItem? {
            // A stored duration of zero or less counts as unknown.
            val needsRuntime = item.durationSeconds <= 0
            val needsTvEpisodeMetadata = item.mediaType == MediaType.TV && item.totalEpisodes <= 0
            val needsOverview = item.overview.isEmpty()
            // A null path, or one not starting with http, means a remote backdrop is still needed.
            val needsRemoteBackdrop = item.backdropPath?.startsWith("http") != true
            val apiKey = Constants.TMDB_API_KEY

            // Nothing to fetch when runtime, episode counts, overview and a remote backdrop are already known.
            if (!needsRuntime && !needsTvEpisodeMetadata && !needsOverview && !needsRemoteBackdrop) {
                return item
            }

            return if (item.mediaType == MediaType.TV) {
                val details = try {
                    repository.tmdbApi.getTvDetails(item.id, apiKey)
                } catch (e: Exception) {
                    null
                }
                val seasonDetails = try {
                    // Season details are requested only when both season and episode are known and
                    // either the episode title or the episode count is missing.
                    if (item.season != null && item.episode != null && (item.episodeTitle.isNullOrEmpty() || needsTvEpisodeMetadata)) {
                        val cacheKey = item.id to item.season
                        val candidate = CompletableDeferred<TmdbSeasonDetails?>()
                        // putIfAbsent is atomic, so only the first caller for a show and season
                        // installs its deferred and starts the request.
                        val existing = seasonCache.putIfAbsent(cacheKey, candidate)
                        if (existing == null) {
                            // A failed request completes the deferred with null so that awaiting
                            // callers do not hang.
                            scope.launch { repository.fetchSeasonDetails(item, apiKey, candidate) }
                            candidate.await()
                        } else {
                            // Later callers await the first caller's request instead of starting
                            // another one.
                            existing.await()
                        }
                    } else null
                } catch (e: Exception) {
                    // Any exception while launching or awaiting the fetch leaves season details
                    // null.
                    null
                }
                try {
                    // Finds the current episode in the season list; this is null when season
                    // details are absent or the episode is not listed.
                    val episodeInfo = seasonDetails?.episodes?.find { it.episodeNumber == item.episode }
                    val totalEpisodeCount = when {
                        // A stored positive count wins; otherwise the count is estimated from the
                        // season list and current season episodes, and 0 is used when no estimate
                        // is possible.
                        item.totalEpisodes > 0 -> item.totalEpisodes
                        else -> estimateAiredEpisodeCount(
                            seasons = details?.seasons ?: emptyList(),
                            currentSeason = item.season,
                            currentSeasonEpisodes = seasonDetails?.episodes
                        ) ?: 0
                    }
                    // Remote values replace local ones only when present. Backdrops get the TMDB
                    // base URL with original, and posters get w780. The year is the first four
                    // characters of the air date, and the rating keeps one decimal, so 7.46
                    // becomes 7.5. maxOf stops durationSeconds from dropping below the stored
                    // value.
                    item.copy(
                        backdropPath = details?.backdropPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}original$it" } ?: item.backdropPath,
                        posterPath = details?.posterPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}w780$it" } ?: item.posterPath,
                        overview = details?.overview ?: item.overview,
                        year = details?.firstAirDate?.take(4) ?: item.year,
                        imdbRating = details?.let { String.format("%.1f", it.voteAverage) } ?: item.imdbRating,
                        totalEpisodes = totalEpisodeCount,
                        watchedEpisodes = when {
                            item.watchedEpisodes > 0 -> item.watchedEpisodes
                            else -> {
                                val estimatedWatched = estimateWatchedEpisodesBeforeCurrent(
                                    seasons = details?.seasons ?: emptyList(),
                                    currentSeason = item.season,
                                    currentEpisode = item.episode
                                )
                                // The estimate is capped at the total, so an estimate of 12 with a
                                // total of 10 gives 10; a null estimate keeps the stored count.
                                if (totalEpisodeCount > 0) {
                                    estimatedWatched?.coerceAtMost(totalEpisodeCount)
                                } else {
                                    estimatedWatched
                                } ?: item.watchedEpisodes
                            }
                        },
                        episodeTitle = item.episodeTitle?.ifEmpty { null } ?: episodeInfo?.name,
                        durationSeconds = maxOf(
                            item.durationSeconds,
                            repository.runtimeMinutesToSeconds(
                                episodeInfo?.runtime ?: details?.episodeRunTime?.firstOrNull()
                            )
                        ),
                        duration = (episodeInfo?.runtime ?: details?.episodeRunTime?.firstOrNull())?.let { "${it}m" } ?: item.duration
                    )
                } catch (e: Exception) {
                    // If building the copy throws, the item is returned without enrichment.
                    item
                }
            } else {
                // Every item that is not TV is looked up as a movie.
                val details = try {
                    repository.tmdbApi.getMovieDetails(item.id, apiKey)
                } catch (e: Exception) {
                    null
                }
                try {
                    item.copy(
                        backdropPath = details?.backdropPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}original$it" } ?: item.backdropPath,
                        posterPath = details?.posterPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}w780$it" } ?: item.posterPath,
                        overview = details?.overview ?: item.overview,
                        year = details?.releaseDate?.take(4) ?: item.year,
                        imdbRating = details?.let { String.format("%.1f", it.voteAverage) } ?: item.imdbRating,
                        duration = details?.runtime?.let { repository.formatRuntime(it) } ?: item.duration,
                        durationSeconds = maxOf(
                            item.durationSeconds,
                            repository.runtimeMinutesToSeconds(details?.runtime)
                        )
                    )
                } catch (e: Exception) {
                    item
                }
            }
        }
}
