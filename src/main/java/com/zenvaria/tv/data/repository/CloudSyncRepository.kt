package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Minimal form for the player's progress path; the cloud-sync issue brings the full class.
 */
@Singleton
class CloudSyncRepository @Inject constructor() {
    /** Pushes the profile's state to the cloud account; nothing to push in this minimal form. */
    suspend fun pushToCloud() {}
}
