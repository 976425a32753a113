package com.zenvaria.tv.ui.screens.home

/** LRU eviction: keeps only the 1200 most-recently-used keys in memory. */
private class PreloadedRequestsBackingMap :
    LinkedHashMap<String, Boolean>(1200, 0.75f, true) {
    /**
     * Checked after every insert; true drops the least-recently-accessed key.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>) =
        size > 1200
}
