package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchedShow
import kotlin.comparisons.compareValues

/**
 * Comparator that sorts Trakt shows by `lastWatchedAt` descending.
 */
class LastWatchedAtDescendingComparator : Comparator<TraktWatchedShow> {
    /**
     * Arguments are swapped for descending order; compareValues ranks null lowest, so shows
     * without a timestamp sort last.
     */
    override fun compare(a: TraktWatchedShow, b: TraktWatchedShow): Int =
        compareValues(b.lastWatchedAt, a.lastWatchedAt)
}
