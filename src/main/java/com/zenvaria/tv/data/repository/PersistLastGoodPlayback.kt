/*
 * Saves the addon, source and binge group of the last stream that played well, as JSON in the
 * stream DataStore, keyed by media type, TMDB id, season and episode.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.edit

import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.StreamSource

suspend fun StreamRepository.persistLastGoodPlayback(
    stream: StreamSource,
    mediaType: MediaType,
    tmdbId: Int,
    season: Int?,
    episode: Int?
) {
    val addonId = stream.addonId.trim()
    val source = stream.source.trim()
    // A blank binge group is stored as null.
    val bingeGroup = stream.behaviorHints?.bingeGroup?.trim().orEmpty().ifBlank { null }
    // If all three identifiers are blank, nothing is written, so any earlier saved preference
    // stays.
    if (addonId.isBlank() && source.isBlank() && bingeGroup.isNullOrBlank()) return
    val preference = StreamRepository.LastGoodPlaybackPreference(
        addonId = addonId,
        source = source,
        bingeGroup = bingeGroup
    )
    context.getStreamDataStore().edit { prefs ->
        prefs[lastGoodPlaybackKey(mediaType, tmdbId, season, episode)] = gson.toJson(preference)
    }
}
