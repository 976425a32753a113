package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Adds [key] + [showKey] to the dismissed Continue Watching map
 * inside an edit transaction.
 */
internal suspend fun TraktRepository.dismissContinueWatchingEdit(
    key: String,
    now: Long,
    showKey: String,
    prefs: MutablePreferences
) {
    val existing = parseDismissedMap(prefs[dismissedContinueWatchingKey()])
    // The item key and its show key get the same timestamp; an existing entry for either key is
    // overwritten.
    existing[key] = now
    existing[showKey] = now

    prefs[dismissedContinueWatchingKey()] = encodeDismissedMap(existing)
}
