/*
 * Applies one watchlist add or remove for the model's current media. When Trakt reports a
 * connection, it writes to Trakt first, then to the local watchlist repository, then tries a cloud
 * push. Any Exception from the Trakt or local steps lands in the outer catch, which leaves
 * isInWatchlist unchanged and shows an error toast. On success, the state flag and a success toast
 * are set in one copy.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.ui.components.ToastType

class WatchlistToggle(
    val newInWatchlist: Boolean,
    val model: DetailsViewModel,
    val currentItem: MediaItem,
) {
    suspend fun run() {
            try {
                // Check Trakt status; a failed check counts as not connected
                val hasTrakt = try {
                    model.traktRepository.hasTrakt()
                } catch (e: Throwable) {
                    false
                }

                if (newInWatchlist) {
                    // ADD to watchlist
                    if (hasTrakt) {
                        // A false return throws before the local write, so the local list is left
                        // unchanged and the outer catch shows the error toast.
                        if (!model.traktRepository.addToWatchlist(model.currentMediaType, model.currentMediaId)) {
                            throw IllegalStateException("Failed to add to Trakt watchlist")
                        }
                    }
                    model.watchlistRepository.addToWatchlist(model.currentMediaType, model.currentMediaId, currentItem)
                } else {
                    // REMOVE from watchlist
                    if (hasTrakt) {
                        if (!model.traktRepository.removeFromWatchlist(model.currentMediaType, model.currentMediaId)) {
                            throw IllegalStateException("Failed to remove from Trakt watchlist")
                        }
                    }
                    model.watchlistRepository.removeFromWatchlist(model.currentMediaType, model.currentMediaId)
                }
                // runCatching swallows push failures, so a failed sync still reports success.
                runCatching { model.cloudSyncRepository.pushToCloud() }

                model._uiState.value = model._uiState.value.copy(
                    isInWatchlist = newInWatchlist,
                    toastMessage = if (newInWatchlist) "Added to watchlist" else "Removed from watchlist",
                    toastType = ToastType.SUCCESS
                )
            } catch (e: Exception) {
                model._uiState.value = model._uiState.value.copy(
                    toastMessage = "Failed to update watchlist",
                    toastType = ToastType.ERROR
                )
            }
    }
}
