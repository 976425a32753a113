package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbImage

/** Wider logos break ties left by the previous comparator. */
class LogoWidthComparator<T>(
    private val previous: Comparator<TmdbImage>
) : Comparator<TmdbImage> {
    override fun compare(a: TmdbImage, b: TmdbImage): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Swapped operands sort widest first, so the widest logo wins any remaining tie.
        return b.width.compareTo(a.width)
    }
}
