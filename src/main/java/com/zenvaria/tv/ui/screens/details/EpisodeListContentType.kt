/*
 * Maps an episode list index to a content type that is the same string for every entry.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.Episode

internal class EpisodeListContentType(private val items: List<Episode>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val episode = items[index]
        return "episode"
    }
}
