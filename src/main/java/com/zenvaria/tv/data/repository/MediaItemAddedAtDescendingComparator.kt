/*
 * Breaks ties of a wrapped comparator by addedAt, descending, so the newer MediaItem sorts first.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import kotlin.comparisons.compareValues

// Ties of the given comparator are ordered newest first.
internal class MediaItemAddedAtDescendingComparator(
    private val comparator: Comparator<MediaItem>,
) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        val previousCompare = comparator.compare(a, b)
        // Arguments are swapped: a.addedAt 200 and b.addedAt 100 give compareValues(100, 200) < 0,
        // so a sorts first.
        return if (previousCompare != 0) previousCompare else compareValues(b.addedAt, a.addedAt)
    }
}
