/*
 * Uses the supplied comparator first and breaks its ties by descending popularity, so tied items
 * with popularity 8 and 3 put 8 first.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlin.comparisons.compareValues

class ThenPopularityDescendingComparator(
    private val thenByDescending: Comparator<TmdbMediaItem>
) : Comparator<TmdbMediaItem> {
    override fun compare(a: TmdbMediaItem, b: TmdbMediaItem): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.popularity, a.popularity)
    }
}
