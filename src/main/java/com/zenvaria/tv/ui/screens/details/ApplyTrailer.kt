/*
 * Waits briefly, then fetches the trailer key for the given media. A failed lookup yields null and
 * leaves the state untouched; otherwise the key is stored for the requesting media.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.delay

internal suspend fun DetailsViewModel.applyTrailer(
    mediaType: MediaType,
    mediaId: Int,
    requestMediaId: Int,
    requestMediaType: MediaType
) {
    // Short stagger before the trailer lookup
    delay(180)
    val trailerKey = runCatching { mediaRepository.getTrailerKey(mediaType, mediaId) }.getOrNull()
    if (trailerKey != null) {
        updateState(requestMediaId, requestMediaType) { it.copy(trailerKey = trailerKey) }
    }
}
