/*
 * Sorts TMDB items by release date text in ascending order; a null date sorts before any non-empty
 * date.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem

class ReleaseDateComparator<T> : Comparator<TmdbMediaItem> {
    override fun compare(a: TmdbMediaItem, b: TmdbMediaItem): Int =
        compareValues(a.releaseDate ?: "", b.releaseDate ?: "")
}
