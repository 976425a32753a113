/*
 * Copies the TMDB key and Trakt client ID and secret into preferences. Each blank value is
 * skipped, so whatever that key already held is left unchanged.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

class ApplyCloudApiKeys(
    private val tmdbKey: String,
    private val traktClientId: String,
    private val traktClientSecret: String
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        if (tmdbKey.isNotBlank()) prefs[USER_TMDB_API_KEY] = tmdbKey
        if (traktClientId.isNotBlank()) prefs[USER_TRAKT_CLIENT_ID] = traktClientId
        if (traktClientSecret.isNotBlank()) prefs[USER_TRAKT_CLIENT_SECRET] = traktClientSecret
    }
}
