/*
 * Maps a cast list index to a content type that is the same string for every entry.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.CastMember

internal class CastListContentType(private val items: List<CastMember>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val cast = items[index]
        return "cast"
    }
}
