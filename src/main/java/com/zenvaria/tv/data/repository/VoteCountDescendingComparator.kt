/*
 * Sorts media items by vote count, largest first, since b is compared before a.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlin.comparisons.compareValues

class VoteCountDescendingComparator : Comparator<TmdbMediaItem> {
    override fun compare(a: TmdbMediaItem, b: TmdbMediaItem): Int =
        compareValues(b.voteCount, a.voteCount)
}
