/*
 * Four sort orders: date added, name, number or recent use.
 */
package com.zenvaria.tv.ui.screens.tv.live

enum class FavoriteSortMode {
    DateAdded, Alphabetical, ByNumber, RecentlyUsed
}
