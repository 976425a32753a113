package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType

/** A collection rail on Home: its row id, title and the collection tiles it shows. */
data class HomeCollectionRow(val id: String, val title: String, val members: List<CatalogConfig>)

/** The rail as a row: one tile per collection, whose click opens "collection:<catalog id>". */
internal fun HomeCollectionRow.toCategory(): Category = Category(
    id = id,
    title = title,
    items = members.mapIndexed { index, member ->
        MediaItem(id = index + 1, title = member.title, mediaType = MediaType.MOVIE, status = "collection:${member.id}")
    },
)

/** Puts each collection rail's row where its rail config stands in the saved order. */
internal fun HomeViewModel.placeCollectionRows(categories: List<Category>, saved: List<CatalogConfig>): List<Category> {
    val rows = buildCollectionRows(saved)
    if (rows.isEmpty()) return categories
    val position = saved.withIndex().associate { it.value.id to it.index }
    val result = categories.toMutableList()
    rows.forEach { row ->
        val railIndex = saved.indexOfFirst { isCollectionRailConfig(it) && it.collectionGroup?.let(::collectionRowId) == row.id }
        val at = result.indexOfFirst { (position[it.id] ?: -1) > railIndex }
        result.add(if (at < 0) result.size else at, row.toCategory())
    }
    return result
}
