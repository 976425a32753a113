package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import java.time.Instant

/**
 * One entry of the continue-watching row: a title in progress or a show's next episode. progress is
 * in percent; posterPath and backdropPath hold full image URLs. Stored as JSON (local list per
 * profile, cloud payload).
 */
data class ContinueWatchingItem(
    val id: Int,
    val title: String,
    val mediaType: MediaType,
    val progress: Int,
    val resumePositionSeconds: Long,
    val durationSeconds: Long,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val imdbRating: String?,
    val duration: String?,
    val streamKey: String?,
    val year: String,
    val streamAddonId: String?,
    val isUpNext: Boolean,
    val streamTitle: String?,
    val traktPlaybackId: Long?,
    val showTraktId: Int?,
    val pausedAt: String?,
    val updatedAtMs: Long,
    val totalEpisodes: Int,
    val watchedEpisodes: Int,
    val overview: String = ""
) {
    /** "TV:<id>:<s>:<e>" or "MOVIE:<id>", the key of dismissed and processed entries. */
    fun key(): String = if (mediaType == MediaType.TV) "$mediaType:$id:$season:$episode" else "$mediaType:$id"

    fun toMediaItem(): MediaItem = MediaItem(
        id = id,
        title = title,
        mediaType = mediaType,
        overview = overview,
        year = year,
        image = posterPath.orEmpty(),
        backdrop = backdropPath,
        duration = duration.orEmpty(),
        imdbRating = imdbRating.orEmpty(),
        progress = progress,
        showPlaybackProgress = true,
        totalEpisodes = totalEpisodes.takeIf { it > 0 },
        watchedEpisodes = watchedEpisodes.takeIf { totalEpisodes > 0 },
        nextEpisode = if (season != null && episode != null) Episode(season, episode) else null
    )
}

/** A continue-watching entry with the time of its last activity, for ordering. */
data class ContinueWatchingCandidate(val item: ContinueWatchingItem, val lastWatchedAtIso: String) {
    /** Epoch millis of lastWatchedAtIso, 0 when absent or unreadable. */
    val lastActivityAt: Long
        get() = runCatching { Instant.parse(lastWatchedAtIso).toEpochMilli() }.getOrDefault(0L)
}

/** Episodes aired up to the current season: earlier seasons' counts plus the current season's list. */
fun estimateAiredEpisodeCount(
    seasons: List<com.zenvaria.tv.data.api.TmdbSeason>,
    currentSeason: Int?,
    currentSeasonEpisodes: List<com.zenvaria.tv.data.api.TmdbEpisode>?
): Int? {
    val regular = seasons.filter { it.seasonNumber > 0 }
    if (regular.isEmpty()) return null
    val current = currentSeason ?: return regular.sumOf { it.episodeCount }
    val before = regular.filter { it.seasonNumber < current }.sumOf { it.episodeCount }
    val inCurrent = currentSeasonEpisodes?.size ?: regular.firstOrNull { it.seasonNumber == current }?.episodeCount ?: 0
    return before + inCurrent
}

/** Episodes before the current one: all of the earlier seasons plus those before it in its season. */
fun estimateWatchedEpisodesBeforeCurrent(
    seasons: List<com.zenvaria.tv.data.api.TmdbSeason>,
    currentSeason: Int?,
    currentEpisode: Int?
): Int? {
    if (currentSeason == null || currentEpisode == null || seasons.isEmpty()) return null
    val before = seasons.filter { it.seasonNumber in 1 until currentSeason }.sumOf { it.episodeCount }
    return before + (currentEpisode - 1).coerceAtLeast(0)
}
