/*
 * Patches the progress percentages of items already shown in the "continue_watching" category of
 * the model's UI state, using watch-history entries. It then calls refreshContinueWatchingOnly
 * with forceSync and refreshes the launcher channel. Errors in the patch step are swallowed, and
 * runCatching catches launcher errors.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Collects CW refresh triggers and launcher CW channel refresh. */
internal class ProgressUpdatesCollector(
    private val scope: CoroutineScope,
    private val model: HomeViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Update the progress of the items already shown in the CW row
        try {
            val immediateProgress = model.watchHistoryRepository.getContinueWatching()
            // An empty history leaves the row as it is, with no progress cleared.
            if (immediateProgress.isNotEmpty()) {
                val categories = model._uiState.value.categories.toMutableList()
                val cwIndex = categories.indexOfFirst { it.id == "continue_watching" }
                if (cwIndex >= 0) {
                    val currentCW = categories[cwIndex]
                    // The descending sort on the timestamp strings falls back to paused_at and
                    // then to an empty string. This makes firstOrNull below pick the entry with
                    // the latest stamp when several entries share a key.
                    val progressLookup = immediateProgress.sortedByDescending { it.updated_at ?: it.paused_at ?: "" }
                    val updatedItems = currentCW.items.map { item ->
                        val type = if (item.mediaType == MediaType.TV) "tv" else "movie"
                        val sNum = item.nextEpisode?.seasonNumber ?: -1
                        val eNum = item.nextEpisode?.episodeNumber ?: -1
                        // For example, a TV item with id 42 whose next episode is S2E5 gives
                        // "tv:42:2:5", and a movie with no nextEpisode gives "movie:<id>:-1:-1".
                        val lookupKey = "$type:${item.id}:$sNum:$eNum"
                        
                        val matched = progressLookup.firstOrNull { p -> 
                            "${p.media_type}:${p.show_tmdb_id}:${p.season ?: -1}:${p.episode ?: -1}" == lookupKey 
                        }
                        if (matched != null) {
                            val percent = (matched.progress * 100).toInt()
                            // A progress fraction of 0.375 becomes 37. If the percent is not
                            // positive, a position of 600 in a duration of 2400 gives 25 instead,
                            // and the result is then clamped to 0..100.
                            val finalPercent = if (percent > 0) percent
                                               else if (matched.duration_seconds > 0 && matched.position_seconds > 0) {
                                                   ((matched.position_seconds.toFloat() / matched.duration_seconds) * 100f).toInt()
                                               } else 0
                            item.copy(progress = finalPercent.coerceIn(0, 100))
                        } else item
                    }
                    categories[cwIndex] = currentCW.copy(items = updatedItems)
                    model._uiState.value = model._uiState.value.copy(categories = categories)
                }
            }
        } catch (e: Throwable) { /* ignore */ }
        // This runs even when the patch above threw, because that exception is swallowed.
        model.refreshContinueWatchingOnly(forceSync = true)

        // Push Continue Watching to the Android TV launcher channel
        runCatching { model.launcherContinueWatchingRepository.refreshForCurrentProfile() }
    }
}
