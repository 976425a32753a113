/*
 * Stores the given continue-watching JSON string unchanged in a pending preferences edit, without
 * validating it.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun TraktRepository.setLocalContinueWatchingJson(prefs: MutablePreferences, json: String) {
    prefs[localContinueWatchingKey()] = json
}
