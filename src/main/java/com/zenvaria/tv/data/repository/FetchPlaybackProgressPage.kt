/*
 * Fetches one page of Trakt playback progress, always passing null as the fourth argument to
 * getPlaybackProgress.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktPlaybackItem

internal suspend fun TraktSyncService.fetchPlaybackProgressPage(
    auth: String,
    page: Int,
    limit: Int
): List<TraktPlaybackItem> = traktApi.getPlaybackProgress(
    auth,
    clientId,
    "2",
    null,
    page,
    limit
)
