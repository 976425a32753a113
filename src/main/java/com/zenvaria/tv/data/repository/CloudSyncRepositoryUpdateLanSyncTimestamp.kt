package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the LAN sync last-modified timestamp as a string.
 */
internal suspend fun updateLanSyncTimestamp(preferences: MutablePreferences, ts: Long) {
    // Stored as text, so readers must parse it back to a Long.
    preferences[LAN_SYNC_LAST_MODIFIED_KEY] = ts.toString()
}
