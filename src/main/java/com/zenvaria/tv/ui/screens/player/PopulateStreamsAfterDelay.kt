/*
 * Waits 1.5 seconds, then fills in streams for a URL handed to the player, passing every argument
 * through unchanged.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.populateStreamsAfterDelay(
    mediaType: MediaType,
    mediaId: Int,
    seasonNumber: Int?,
    episodeNumber: Int?,
    providedImdbId: String?,
    resolvedProvidedUrl: String?,
) {
    // The delay is a suspending call, so cancelling the calling coroutine during this wait skips
    // population entirely.
    delay(1500)
    populateStreamsForProvidedUrl(
        mediaType = mediaType,
        mediaId = mediaId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        providedImdbId = providedImdbId,
        resolvedProvidedUrl = resolvedProvidedUrl
    )
}
