package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

private fun TraktRepository.setLocalContinueWatchingJson(prefs: MutablePreferences, json: String) {
    // Replaces any stored value; the string is written as given, without parsing.
    prefs[localContinueWatchingKey()] = json
}
