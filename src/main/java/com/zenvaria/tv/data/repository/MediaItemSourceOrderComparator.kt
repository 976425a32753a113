/*
 * Orders media items by ascending sourceOrder, so smaller values sort first; equal values compare
 * as zero.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import kotlin.comparisons.compareValues

internal class MediaItemSourceOrderComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        compareValues(a.sourceOrder, b.sourceOrder)
}
