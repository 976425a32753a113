package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.CastMember

internal class CastListContentType(private val items: List<CastMember>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        val cast = items[p1]
        // One constant type for every cast entry, so all rows can reuse compositions.
        return "cast"
    }
}
