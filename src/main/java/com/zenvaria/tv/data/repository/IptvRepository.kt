package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvSnapshot
import javax.inject.Inject
import javax.inject.Singleton

/** Live TV channels and guide of the active profile's playlists. */
@Singleton
class IptvRepository @Inject constructor() {
    @Volatile
    internal var cachedSnapshot: IptvSnapshot? = null

    fun invalidateCache() {
        cachedSnapshot = null
    }
}
