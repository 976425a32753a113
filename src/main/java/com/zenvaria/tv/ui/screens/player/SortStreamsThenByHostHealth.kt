/*
 * Sorts streams by the given comparator and breaks its ties by the repository's host health
 * penalty, with the lower penalty first.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.repository.StreamRepository

internal fun sortStreamsThenByHostHealth(
    streams: List<StreamSource>,
    streamRepository: StreamRepository,
    thenBy: Comparator<StreamSource>
): List<StreamSource> {
    // The penalty is only looked up for pairs that thenBy ranks equal.
    return streams.sortedWith(
        Comparator { a, b ->
            thenBy.compare(a, b).takeIf { it != 0 }
                ?: compareValues(
                    streamRepository.getPlaybackHostHealthPenalty(a),
                    streamRepository.getPlaybackHostHealthPenalty(b)
                )
        }
    )
}
