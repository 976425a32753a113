/*
 * Sorts ContinueWatchingCandidate values by descending lastActivityAt, because b is compared
 * against a.
 */
package com.zenvaria.tv.data.repository

internal class LastActivityAtComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as ContinueWatchingCandidate).lastActivityAt, (a as ContinueWatchingCandidate).lastActivityAt)
}
