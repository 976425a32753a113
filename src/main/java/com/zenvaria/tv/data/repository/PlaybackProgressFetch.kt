package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktPlaybackItem

/**
 * The lambda gets its token from traktCallWithAuthRetry, not from auth directly.
 */
private suspend fun fetchPlaybackProgress(repository: TraktRepository, auth: Array<String>): List<TraktPlaybackItem> {
    return traktCallWithAuthRetry(auth, repository, "playback progress") { token ->
        repository.getAllPlaybackProgress(token)
    }
}
