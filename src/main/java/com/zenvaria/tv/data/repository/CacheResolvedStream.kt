/*
 * Resolves a stream and caches any non-null result with the time it was resolved, then returns it.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource

suspend fun StreamRepository.cacheResolvedStream(stream: StreamSource): StreamSource? {
    val resolved = resolveStreamInternal(stream)
    // A null result skips the cache and is returned as is.
    if (resolved != null) {
        resolvedStreamCache[resolvedStreamCacheKey(stream)] = StreamRepository.CachedResolvedStream(
            stream = resolved,
            cachedAtMs = System.currentTimeMillis()
        )
    }
    return resolved
}
