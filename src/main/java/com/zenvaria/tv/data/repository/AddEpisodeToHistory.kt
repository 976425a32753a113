/*
 * Records one watched episode in Trakt history by wrapping it as the only episode of the only
 * season of the only show in the request body.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktHistoryBody
import com.zenvaria.tv.data.api.TraktHistoryEpisodeNumber
import com.zenvaria.tv.data.api.TraktHistorySeason
import com.zenvaria.tv.data.api.TraktHistoryShowWithSeasons
import com.zenvaria.tv.data.api.TraktIds
import com.zenvaria.tv.data.api.TraktSyncResponse

/**
 * With tmdbId 42, season 3 and episode 7, the body nests episode 7 under season 3 under show tmdb
 * 42, and the response from addToHistory is returned unchanged.
 */
internal suspend fun TraktSyncService.addEpisodeToHistory(
    auth: String,
    tmdbId: Int,
    seasonNumber: Int,
    episodeNumber: Int
): TraktSyncResponse = traktApi.addToHistory(
    auth,
    clientId,
    "2",
    TraktHistoryBody(
        shows = listOf(
            TraktHistoryShowWithSeasons(
                ids = TraktIds(tmdb = tmdbId),
                seasons = listOf(
                    TraktHistorySeason(
                        number = seasonNumber,
                        episodes = listOf(TraktHistoryEpisodeNumber(number = episodeNumber))
                    )
                )
            )
        )
    )
)
