/*
 * Sorts media items by popularity, highest first, by passing b before a to compareValues.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlin.comparisons.compareValues

class PopularityDescendingComparator : Comparator<TmdbMediaItem> {
    override fun compare(a: TmdbMediaItem, b: TmdbMediaItem): Int =
        compareValues(b.popularity, a.popularity)
}
