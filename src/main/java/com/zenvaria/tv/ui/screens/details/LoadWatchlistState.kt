package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.Deferred

/**
 * Awaits the watchlist deferred and updates the inWatchlist flag.
 * Errors are treated as "not in watchlist".
 */
internal suspend fun loadWatchlistState(
    model: DetailsViewModel,
    requestMediaId: Int,
    requestMediaType: MediaType,
    watchlistDeferred: Deferred<Boolean>,
) {
    // runCatching also catches the exception from a cancelled deferred, so cancellation reads as
    // false too.
    val inWatchlist =
        runCatching { watchlistDeferred.await() }.getOrDefault(false)
    updateState(model, requestMediaId, requestMediaType) { state ->
        state.copy(isInWatchlist = inWatchlist)
    }
}
