/*
 * Deletes one Trakt playback progress entry by its id and ignores the response.
 */
package com.zenvaria.tv.data.repository

internal suspend fun TraktSyncService.removePlaybackItem(
    auth: String,
    id: Long
) {
    traktApi.removePlaybackItem(
        auth,
        clientId,
        "2",
        id
    )
}
