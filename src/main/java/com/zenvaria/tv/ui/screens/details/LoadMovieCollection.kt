/*
 * For movies only, looks up the collection a title belongs to and writes its id, name and poster
 * to the UI state at once, then fetches the collection's items in a separate coroutine.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal suspend fun DetailsViewModel.loadMovieCollection(
    scope: CoroutineScope,
    mediaType: MediaType,
    mediaId: Int,
    requestMediaId: Int,
    requestMediaType: MediaType
) {
    if (mediaType != MediaType.MOVIE) return
    // A failed lookup and a null result both end the function with the state unchanged.
    val collectionRef = runCatching { mediaRepository.getMovieCollectionRef(mediaId) }.getOrNull() ?: return
    _uiState.update { ui ->
        ui.copyIfSameItem(requestMediaId, requestMediaType) {
            copy(
                collectionId = collectionRef.id,
                collectionName = collectionRef.name,
                collectionPosterUrl = collectionRef.posterPath
            )
        }
    }
    // Items load in the given scope, so this function returns without waiting for them.
    scope.launch {
        val items = runCatching { mediaRepository.getTmdbCollectionItems(collectionRef.id) }.getOrDefault(emptyList())
        _uiState.update { ui ->
            ui.copyIfSameItem(requestMediaId, requestMediaType) {
                // A late response is dropped if the state now holds another collection.
                if (collectionId != collectionRef.id) return@copyIfSameItem this
                copy(collectionItems = items)
            }
        }
    }
}
