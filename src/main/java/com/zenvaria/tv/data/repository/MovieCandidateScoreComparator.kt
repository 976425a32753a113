package com.zenvaria.tv.data.repository

import kotlin.comparisons.compareValues

// Orders candidate pairs by their score (second value), highest first.
private class MovieCandidateScoreComparator<T> : Comparator<Pair<T, Int>> {
    /**
     * The arguments are swapped so higher scores sort first. Equal scores compare as zero.
     */
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
        compareValues(b.second, a.second)
}
