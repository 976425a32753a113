package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.WatchHistoryRecord

/**
 * PostgREST syntax: "eq." matches userId and the active profile exactly; source is passed as a
 * full filter ("eq.trakt"), and newest-first order keeps offset paging
 * consistent.
 */
internal suspend fun TraktSyncService.fetchSupabaseWatchHistoryPage(
    auth: String,
    userId: String,
    source: String,
    limit: Int,
    offset: Int
): List<WatchHistoryRecord> = supabaseApi.getWatchHistory(
    authorization = auth,
    userId = "eq.$userId",
    profileId = "eq.${activeProfileId()}",
    source = source,
    order = "updated_at.desc",
    limit = limit,
    offset = offset
)
