/*
 * Wraps another comparator and, only when that comparator reports a tie, orders
 * ContinueWatchingItem values by ascending progress.
 */
package com.zenvaria.tv.data.repository

internal class ProgressComparator<T>(private val previousComparator: java.util.Comparator<Any>) : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Negative progress counts as zero, so -5 and 0 tie.
        return compareValues(
            (a as ContinueWatchingItem).progress.coerceAtLeast(0),
            (b as ContinueWatchingItem).progress.coerceAtLeast(0),
        )
    }
}
