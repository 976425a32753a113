/*
 * Fetches playback-progress entries through traktCallWithAuthRetry, which supplies the token
 * passed to getAllPlaybackProgress.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktPlaybackItem

internal suspend fun fetchPlaybackProgress(repository: TraktRepository, auth: Array<String>): List<TraktPlaybackItem> {
    return repository.traktCallWithAuthRetry(auth, "playback progress") { token ->
        repository.getAllPlaybackProgress(token)
    }
}
