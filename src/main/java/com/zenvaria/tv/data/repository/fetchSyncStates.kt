/*
 * Reads the user's sync-state records for the active profile, sending each argument as an
 * exact-match eq. filter.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.SyncStateRecord

internal suspend fun TraktSyncService.fetchSyncStates(
    authorization: String,
    userId: String
): List<SyncStateRecord> =
    supabaseApi.getSyncState(
        authorization = authorization,
        userId = "eq.$userId", profileId = "eq.${activeProfileId()}"
    )
