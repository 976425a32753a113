package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton

/** Watch history and playback progress of the active profile. */
@Singleton
class WatchHistoryRepository @Inject constructor() {
    internal val progressCache = mutableMapOf<String, Float>()

    fun clearProfileCaches() {
        synchronized(progressCache) { progressCache.clear() }
    }
}
