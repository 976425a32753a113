/*
 * Lists the discover content categories, each with its display label.
 */
package com.zenvaria.tv.ui.screens.search

enum class DiscoverType(val label: String) {
    ALL("All"),
    MOVIES("Movies"),
    TV_SHOWS("TV Shows"),
    ANIME("Anime")
}
