package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedEpisodeRecord

private suspend fun TraktSyncService.insertWatchedEpisode(
    authorization: String,
    userId: String,
    showTmdbId: Int,
    season: Int,
    episode: Int,
    showTraktId: Int?,
    now: String
) {
    // Both timestamps take the same now string, and the row carries the active profile and a fixed
    // source tag.
    val record = WatchedEpisodeRecord(
        userId = userId,
        profileId = activeProfileId(),
        showTmdbId = showTmdbId,
        seasonNumber = season,
        episodeNumber = episode,
        showTraktId = showTraktId,
        watched = true,
        watchedAt = now,
        source = "xadarr",
        traktModifiedAt = now
    )
    supabaseApi.markEpisodeWatched(
        authorization = authorization,
        body = record
    )
}
