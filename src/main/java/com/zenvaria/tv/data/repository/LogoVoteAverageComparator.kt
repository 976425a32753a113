package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbImage

/** Higher TMDB vote average breaks ties left by the previous comparator. */
class LogoVoteAverageComparator<T>(
    private val previous: Comparator<TmdbImage>
) : Comparator<TmdbImage> {
    override fun compare(a: TmdbImage, b: TmdbImage): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Only reached when previous returns 0; b before a gives a descending vote average.
        return b.voteAverage.compareTo(a.voteAverage)
    }
}
