/*
 * Plain value holding a category rail entry's id, label and count.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal data class TouchCategoryRailItem(
    val id: String,
    val label: String,
    val count: Int
)
