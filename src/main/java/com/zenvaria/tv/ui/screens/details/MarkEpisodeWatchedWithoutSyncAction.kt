/*
 * Marks one episode of the model's current media watched through the repository's no-sync call,
 * returning any exception as a failed Result.
 */
package com.zenvaria.tv.ui.screens.details

import kotlin.Result

class MarkEpisodeWatchedWithoutSyncAction(
    private val model: DetailsViewModel,
    private val season: Int,
    private val epNum: Int,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        model.traktRepository.markEpisodeWatchedWithoutTraktSync(
            model.currentMediaId,
            season,
            epNum,
        )
    }
}
