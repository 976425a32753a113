/*
 * Tells the details screen whether the title is in the watchlist.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.CoroutineScope

internal suspend fun loadDetailsWatchlist(
    model: DetailsViewModel,
    mediaType: MediaType,
    mediaId: Int,
    scope: CoroutineScope,
): Boolean {
    // A null result from loadDetailsPart counts as not in the watchlist.
    return loadDetailsPart(scope, "watchlist") {
        model.isInWatchlist(mediaType, mediaId)
    } ?: false
}
