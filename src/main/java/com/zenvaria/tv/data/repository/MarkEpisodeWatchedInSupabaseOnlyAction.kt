/*
 * Marks one TV episode watched by building a single watched-episode record and sending it through
 * the Supabase API alone, without any Trakt call.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchedEpisodeRecord

/**
 * MarkEpisodeWatched -- single TV episode watched, Supabase-only.
 * Builds WatchedEpisodeRecord inline.
 */
class MarkEpisodeWatchedInSupabaseOnlyAction(
    private val service: TraktSyncService,
    private val userId: String,
    private val showTmdbId: Int,
    private val season: Int,
    private val episode: Int,
    private val showTraktId: Int?,
    private val now: String
) {
    suspend operator fun invoke(auth: String) {
        // The profile is read from the service at invoke time, and the same now string fills both
        // watchedAt and traktModifiedAt, with a fixed source tag.
        service.supabaseApi.markEpisodeWatched(
            authorization = auth,
            body = WatchedEpisodeRecord(
                userId = userId,
                profileId = service.activeProfileId(),
                showTmdbId = showTmdbId,
                seasonNumber = season,
                episodeNumber = episode,
                showTraktId = showTraktId,
                watched = true,
                watchedAt = now,
                source = "xadarr",
                traktModifiedAt = now
            )
        )
    }
}
