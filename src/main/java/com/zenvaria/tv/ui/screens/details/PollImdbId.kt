package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** The show's IMDb id once it is known, or null when a newer request replaced this one first. */
internal suspend fun DetailsViewModel.awaitImdbId(requestId: Long, mediaType: MediaType, mediaId: Int): String? {
    val imdbId = Ref.ObjectRef<String?>().apply { element = uiState.value.imdbId }
    pollImdbId(imdbId, this, requestId, mediaType, mediaId)
    return imdbId.element?.takeIf { it.isNotBlank() }
}

// Waits until the IMDb id is known or the request has been superseded.
private suspend fun pollImdbId(
    currentImdbId: Ref.ObjectRef<String?>,
    model: DetailsViewModel,
    requestId: Long,
    mediaType: MediaType,
    mediaId: Int,
) {
    // Rechecks every 200 ms, stopping once the id is non-blank or a newer request replaces this
    // one.
    while (currentImdbId.element.isNullOrBlank() && isCurrentRequest(requestId, model, mediaType, mediaId)) {
        delay(200L)
        // Writing into the shared ref lets the caller read the id after polling ends.
        currentImdbId.element = model.uiState
            .value
            .imdbId
    }
}
