/*
 * Supplies a Comparator over (item, score) pairs that ignores the item entirely.
 */
package com.zenvaria.tv.data.repository

// Orders by score, highest first
private class TmdbWatchlistItemComparator<T> : Comparator<Pair<T, Float>> {
    override fun compare(a: Pair<T, Float>, b: Pair<T, Float>): Int {
        return compareValues(b.second, a.second)
    }
}
