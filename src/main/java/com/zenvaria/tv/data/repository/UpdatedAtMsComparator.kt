/*
 * Orders ContinueWatchingItem values by ascending updatedAtMs, and the wrapping comparators can
 * break its ties.
 */
package com.zenvaria.tv.data.repository

internal class UpdatedAtMsComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as ContinueWatchingItem).updatedAtMs, (b as ContinueWatchingItem).updatedAtMs)
}
