/*
 * Sorts streams by the given comparator, and on ties puts streams not flagged notWebReady before
 * flagged ones; a null behaviorHints counts as not flagged.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.StreamSource

internal fun sortStreamsThenByNotWebReady(
    streams: List<StreamSource>,
    thenBy: Comparator<StreamSource>
): List<StreamSource> {
    return streams.sortedWith(
        Comparator { a, b ->
            thenBy.compare(a, b).takeIf { it != 0 }
                ?: compareValues(
                    if (a.behaviorHints?.notWebReady == true) 1 else 0,
                    if (b.behaviorHints?.notWebReady == true) 1 else 0
                )
        }
    )
}
