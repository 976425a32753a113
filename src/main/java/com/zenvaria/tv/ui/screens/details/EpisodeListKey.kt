/*
 * Turns an episode index into a list key by passing the index and its episode to the supplied key
 * function.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.Episode

internal class EpisodeListKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Episode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
