/*
 * Writes the watched movie IDs and episode keys into a pending preferences edit as JSON arrays,
 * with one key for each list.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun TraktRepository.persistLocalWatchedSnapshotForCurrentProfile(
    prefs: MutablePreferences,
    movieIds: List<Int>,
    episodeKeys: List<String>
) {
    // An empty list deletes its key, so readers find the key absent rather than holding an empty
    // array.
    if (movieIds.isEmpty()) {
        prefs.remove(localWatchedMoviesKey())
    } else {
        prefs[localWatchedMoviesKey()] = gson.toJson(movieIds)
    }
    if (episodeKeys.isEmpty()) {
        prefs.remove(localWatchedEpisodesKey())
    } else {
        prefs[localWatchedEpisodesKey()] = gson.toJson(episodeKeys)
    }
}
