/*
 * Fetches the watched-shows list through traktCallWithAuthRetry, passing its token and the
 * repository client id.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchedShow

internal suspend fun fetchWatchedShows(repository: TraktRepository, auth: Array<String>): List<TraktWatchedShow> {
    return repository.traktCallWithAuthRetry(auth, "watched shows") { token ->
        repository.traktApi.getWatchedShows(token, repository.clientId)
    }
}
