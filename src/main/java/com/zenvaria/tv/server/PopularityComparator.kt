/*
 * Sorts media items by descending popularity, because compareValues is given b before a.
 */
package com.zenvaria.tv.server

import com.zenvaria.tv.data.api.TmdbMediaItem

internal class PopularityComparator : Comparator<TmdbMediaItem> {
    override fun compare(a: TmdbMediaItem, b: TmdbMediaItem): Int =
        compareValues(b.popularity, a.popularity)
}
