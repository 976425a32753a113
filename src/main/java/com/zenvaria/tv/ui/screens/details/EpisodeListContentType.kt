package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.Episode

internal class EpisodeListContentType(private val items: List<Episode>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        val episode = items[p1]
        // One constant type for every episode, so all rows can reuse compositions.
        return "episode"
    }
}
