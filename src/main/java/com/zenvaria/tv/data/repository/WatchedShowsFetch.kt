package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchedShow

/**
 * The token comes from traktCallWithAuthRetry; the label names this call.
 */
private suspend fun fetchWatchedShows(repository: TraktRepository, auth: Array<String>): List<TraktWatchedShow> {
    return traktCallWithAuthRetry(auth, repository, "watched shows") { token ->
        repository.traktApi.getWatchedShows(token, repository.clientId)
    }
}
