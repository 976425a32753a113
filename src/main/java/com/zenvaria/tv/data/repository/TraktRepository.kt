package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Trakt account data of the active profile. Continue-watching entries are cached per profile
 * under "<type>:<tmdbId>" keys.
 */
@Singleton
class TraktRepository @Inject constructor() {
    internal val continueWatchingCache = mutableMapOf<String, Any>()

    /** Forgets everything cached for the previous profile. */
    fun clearAllProfileCaches() {
        synchronized(continueWatchingCache) { continueWatchingCache.clear() }
    }
}
