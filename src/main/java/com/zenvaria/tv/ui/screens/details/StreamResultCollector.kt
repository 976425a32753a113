/*
 * Applies each progressive stream batch of a details request to the view model's UI state. Batches
 * for a request that is no longer current are dropped. Other batches are merged with the
 * supplemental streams already shown, deduplicated and ordered with playable streams first. The
 * result is stored with the batch's subtitles and flags, then prewarmed.
 */
package com.zenvaria.tv.ui.screens.details

import android.util.Log
import com.zenvaria.tv.data.model.AddonType
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.ProgressiveStreamResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class StreamResultCollector(
    private val viewModel: DetailsViewModel,
    private val requestId: Long,
    private val hasHomeServerConnections: Boolean,
    private val requestMediaId: Int,
    private val requestMediaType: MediaType,
) : FlowCollector<ProgressiveStreamResult> {

    override suspend fun emit(value: ProgressiveStreamResult) {
        // Takes only the current addon list snapshot, before the shown streams are read: a home server's or
        // VOD streams added while it is read are kept.
        val installedAddons = viewModel.streamRepository.getInstalledAddons().first()
        // Subtitle addons and disabled addons do not count as playback sources.
        val enabledPlaybackAddons = installedAddons.any { it.isEnabled && it.type != AddonType.SUBTITLE }
        // Checked after the suspending addon read, so a request replaced meanwhile writes nothing.
        if (!isCurrentRequest(requestId, viewModel, requestMediaType, requestMediaId)) {
            return
        }

        val previousSupplemental = viewModel.uiState
            .value
            .streams
            .filter { isSupplementalStream(it) }

        // Incoming streams come first, so on a duplicate the new entry wins; the key is the
        // trimmed URL plus the source, and a null URL counts as empty.
        val merged = (value.streams + previousSupplemental)
            .distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" }
        val orderedMerged = viewModel.sortPlayableStreamsFirst(merged)

        val isFinal = value.isFinal
        val incomingCount = value.streams.size
        val mergedCount = orderedMerged.size
        val subtitleCount = value.subtitles.size

        Log.d(
            "DetailsViewModel",
            "[MovieSources] progressive requestId=$requestId final=$isFinal incoming=$incomingCount merged=$mergedCount subtitles=$subtitleCount"
        )

        val homeServerSearchActive = viewModel.homeServerAppendJob?.isActive == true ||
            viewModel.vodAppendJob?.isActive == true

        // Loading stays on only while nothing is shown and more may still come: a final, empty
        // batch with no home server connections and no running append job turns it off.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            streams = orderedMerged,
            subtitles = value.subtitles,
            isStreamsLoading = orderedMerged.isEmpty() && (!isFinal || hasHomeServerConnections || homeServerSearchActive),
            hasAddons = enabledPlaybackAddons || hasHomeServerConnections
        )

        viewModel.prewarmVisibleStreams(orderedMerged)

        if (isFinal) {
            Log.d(
                "DetailsViewModel",
                "[MovieSources] loadStreams completed requestId=$requestId mediaId=$requestMediaId totalStreams=$mergedCount"
            )
        }
    }
}
