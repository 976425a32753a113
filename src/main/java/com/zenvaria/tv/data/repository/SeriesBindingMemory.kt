package com.zenvaria.tv.data.repository

/**
 * Access-ordered series binding memory (series key -> ids), capped at 2048 entries.
 */
internal class SeriesBindingMemory : LinkedHashMap<String, List<Int>>(2048, 0.75f, true) {
    /**
     * Runs after each put; dropping the least recently accessed entry keeps size at most 2048.
     */
    override fun removeEldestEntry(eldest: Map.Entry<String, List<Int>>?): Boolean {
        return size > 2048
    }
}
