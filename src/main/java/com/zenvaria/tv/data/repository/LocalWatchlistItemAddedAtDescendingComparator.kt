/*
 * Breaks ties of a wrapped comparator by addedAt, descending, so the newer local watchlist item
 * comes first.
 */
package com.zenvaria.tv.data.repository

import kotlin.comparisons.compareValues

// Ties of the given comparator are ordered newest first.
internal class LocalWatchlistItemAddedAtDescendingComparator(
    private val comparator: Comparator<LocalWatchlistItem>,
) : Comparator<LocalWatchlistItem> {
    override fun compare(a: LocalWatchlistItem, b: LocalWatchlistItem): Int {
        val previousCompare = comparator.compare(a, b)
        // Arguments are swapped: a.addedAt 200 and b.addedAt 100 give compareValues(100, 200) < 0,
        // so a sorts first.
        return if (previousCompare != 0) previousCompare else compareValues(b.addedAt, a.addedAt)
    }
}
