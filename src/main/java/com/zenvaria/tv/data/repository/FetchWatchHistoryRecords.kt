/*
 * Reads up to 500 watch history rows for the given user and the active profile, newest first, in
 * one request with no offset and no source filter.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchHistoryRecord

internal suspend fun TraktSyncService.fetchWatchHistoryRecords(
    auth: String,
    userId: String
): List<WatchHistoryRecord> = supabaseApi.getWatchHistory(
    authorization = auth,
    userId = "eq.$userId",
    profileId = "eq.${activeProfileId()}",
    order = "updated_at.desc",
    limit = 500
)
