/*
 * Wraps another comparator and breaks its ties by ascending resumePositionSeconds of
 * ContinueWatchingItem values.
 */
package com.zenvaria.tv.data.repository

internal class ResumePositionComparator<T>(private val previousComparator: java.util.Comparator<Any>) :
    java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val updatedCompare = previousComparator.compare(a, b)
        if (updatedCompare != 0) return updatedCompare
        // Negative positions are clamped to 0L, so -30 and 0 compare equal and the result stays 0.
        return compareValues(
            (a as ContinueWatchingItem).resumePositionSeconds.coerceAtLeast(0L),
            (b as ContinueWatchingItem).resumePositionSeconds.coerceAtLeast(0L),
        )
    }
}
