/*
 * Sorts Trakt watchlist items by listedAt in descending order, with the most recently listed items
 * first.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchlistItem
import kotlin.comparisons.compareValues

class WatchlistListedAtComparator : java.util.Comparator<TraktWatchlistItem> {
    override fun compare(a: TraktWatchlistItem, b: TraktWatchlistItem): Int {
        return compareValues(b.listedAt, a.listedAt)
    }
}
