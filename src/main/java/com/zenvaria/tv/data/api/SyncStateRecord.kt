package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Per user and profile sync bookkeeping row; lastSyncAt is an ISO-8601 string, null before the
 * first sync.
 */
data class SyncStateRecord(
    @SerializedName("user_id") val userId: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("last_sync_at") val lastSyncAt: String? = null
)
