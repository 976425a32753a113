package com.zenvaria.tv.data.repository

/** Access-ordered LRU cache of resolved movie sources, capped at 256 entries. */
internal class IptvMovieSourceMemory : LinkedHashMap<String, IptvRepository.CachedIptvMovieSources>(
    /* initialCapacity = */ 256,
    /* loadFactor = */ 0.75f,
    /* accessOrder = */ true
) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, IptvRepository.CachedIptvMovieSources>?): Boolean {
        // With accessOrder true, a put that brings the size to 257 evicts the least recently
        // accessed entry.
        return size > 256
    }
}
