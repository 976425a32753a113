/*
 * Marks one episode of the model's current media unwatched, passing the inverse of
 * batchTraktRemoved last, and returns any thrown exception as a failed Result.
 */
package com.zenvaria.tv.ui.screens.details

import kotlin.Result

class MarkEpisodeUnwatchedAction(
    private val model: DetailsViewModel,
    private val season: Int,
    private val epNum: Int,
    private val batchTraktRemoved: Boolean,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        model.traktRepository.markEpisodeUnwatched(
            model.currentMediaId,
            season,
            epNum,
            !batchTraktRemoved,
        )
    }
}
