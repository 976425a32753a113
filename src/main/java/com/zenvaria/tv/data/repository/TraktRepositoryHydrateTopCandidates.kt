/*
 * Enriches continue-watching candidates with TMDB details, looking each one up concurrently and
 * returning results in the candidates' order. Movies and shows use separate detail calls but fill
 * the same fields: full image URLs, overview, a one-decimal rating and a duration. A show whose
 * requested season runs past TMDB's season count is dropped, and a failed lookup keeps the
 * original item.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.Constants

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun TraktRepository.hydrateTopCandidates(topCandidates: List<ContinueWatchingCandidate>): List<ContinueWatchingItem> = coroutineScope {
    // coroutineScope waits for every async child, and awaitAll returns results in list order, so
    // the output follows topCandidates rather than completion time.
    topCandidates.map { candidate ->
        async {
            val baseItem = candidate.item
            try {
                if (baseItem.mediaType == MediaType.MOVIE) {
                    val details = tmdbApi.getMovieDetails(baseItem.id, Constants.TMDB_API_KEY)
                    // durationSeconds takes the larger of the stored value and the TMDB runtime,
                    // so a TMDB figure never shortens it; a vote average of 7.46 becomes "7.5".
                    baseItem.copy(
                        backdropPath = details.backdropPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}original$it" },
                        posterPath = details.posterPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}w780$it" },
                        overview = details.overview ?: "",
                        imdbRating = "%.1f".format(details.voteAverage),
                        duration = details.runtime?.let { formatRuntime(it) } ?: baseItem.duration,
                        durationSeconds = maxOf(baseItem.durationSeconds, runtimeMinutesToSeconds(details.runtime))
                    )
                } else {
                    val details = tmdbApi.getTvDetails(baseItem.id, Constants.TMDB_API_KEY)
                    // Drop items whose season lies beyond what TMDB reports for the show
                    baseItem.season?.let { requestedSeason ->
                        if (requestedSeason > details.numberOfSeasons + 1) {
                            // With numberOfSeasons 3, season 4 is still kept, while season 5
                            // returns null here and filterNotNull removes it.
                            return@async null
                        }
                    }
                    // Duration uses only the first episodeRunTime entry, so [42, 45] gives "42m";
                    // an empty list keeps the stored duration.
                    baseItem.copy(
                        backdropPath = details.backdropPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}original$it" },
                        posterPath = details.posterPath?.let { "${Constants.TMDB_IMAGE_BASE_URL}w780$it" },
                        overview = details.overview ?: "",
                        imdbRating = "%.1f".format(details.voteAverage),
                        duration = details.episodeRunTime.firstOrNull()?.let { "${it}m" } ?: baseItem.duration,
                        durationSeconds = maxOf(baseItem.durationSeconds, runtimeMinutesToSeconds(details.episodeRunTime.firstOrNull())),
                        totalEpisodes = baseItem.totalEpisodes,
                        watchedEpisodes = baseItem.watchedEpisodes
                    )
                }
            } catch (e: Exception) {
                System.err.println("TraktRepo:getCW: TMDB hydration failed for ${candidate.item.title}: ${e.message}")
                // Falling back to the unenriched item stops one failed lookup from dropping it or
                // failing the whole batch.
                candidate.item
            }
        }
    }.awaitAll().filterNotNull()
}
