/*
 * Orders watch providers by ascending displayPriority, so a provider with priority 1 precedes one
 * with 5.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbWatchProvider
import kotlin.comparisons.compareValues

class DisplayPriorityComparator : Comparator<TmdbWatchProvider> {
    override fun compare(a: TmdbWatchProvider, b: TmdbWatchProvider): Int =
        compareValues(a.displayPriority, b.displayPriority)
}
