/*
 * Sorts TraktWatchedShow values by descending lastWatchedAt, and uses lastUpdatedAt when
 * lastWatchedAt is null.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchedShow

internal class LastWatchedAtComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // The timestamps are compared as plain strings, not as parsed dates.
        val bTime = (b as TraktWatchedShow).lastWatchedAt ?: b.lastUpdatedAt ?: ""
        val aTime = (a as TraktWatchedShow).lastWatchedAt ?: a.lastUpdatedAt ?: ""
        return compareValues(bTime, aTime)
    }
}
