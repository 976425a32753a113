package com.zenvaria.tv.data.repository

/** Access-ordered Xtream series episodes memory, capped at 50 entries. */
internal class SeriesInfoMemory : LinkedHashMap<String, List<IptvRepository.XtreamSeriesEpisode>>(50, 0.75f, true) {
    /**
     * After each put, evicts the least recently accessed entry once size exceeds 50.
     */
    override fun removeEldestEntry(
        eldest: Map.Entry<String, List<IptvRepository.XtreamSeriesEpisode>>?
    ): Boolean = size > 50
}
