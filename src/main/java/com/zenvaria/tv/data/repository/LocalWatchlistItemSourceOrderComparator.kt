/*
 * Orders local watchlist items by ascending sourceOrder, so smaller values sort first; equal
 * values compare as zero.
 */
package com.zenvaria.tv.data.repository

import kotlin.comparisons.compareValues

internal class LocalWatchlistItemSourceOrderComparator : Comparator<LocalWatchlistItem> {
    override fun compare(a: LocalWatchlistItem, b: LocalWatchlistItem): Int =
        compareValues(a.sourceOrder, b.sourceOrder)
}
