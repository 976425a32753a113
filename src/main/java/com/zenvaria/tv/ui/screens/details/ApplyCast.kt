/*
 * Waits briefly, then fetches the cast for the given media and stores it under the requesting
 * media's state.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.delay

internal suspend fun DetailsViewModel.applyCast(
    mediaType: MediaType,
    mediaId: Int,
    requestMediaId: Int,
    requestMediaType: MediaType
) {
    // Short stagger before the cast lookup
    delay(220)
    val cast = runCatching { mediaRepository.getCast(mediaType, mediaId) }.getOrNull()
    // A failed lookup (null via runCatching) or an empty list leaves the state unchanged.
    if (!cast.isNullOrEmpty()) {
        updateState(requestMediaId, requestMediaType) { it.copy(cast = cast) }
    }
}
