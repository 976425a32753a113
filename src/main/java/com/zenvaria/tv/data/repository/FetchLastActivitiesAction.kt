/*
 * Fetches the Trakt last-activities snapshot and returns it unchanged.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktLastActivities

/** FetchLastActivities -- fetches the Trakt last-activities snapshot. */
class FetchLastActivitiesAction(private val service: TraktSyncService) {
    suspend operator fun invoke(auth: String): TraktLastActivities {
        // Sends the service's client ID along with the caller's authorization.
        return service.traktApi.getLastActivities(auth, service.clientId)
    }
}
