/*
 * Merges each progressive stream result for a details request into the view model's UI state. Each
 * emission reads the installed addons, then drops results from a request that is no longer
 * current. Supplemental streams already shown are kept, and playable streams are sorted first.
 * Finally it publishes the new state and prewarms the displayed streams.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.AddonType
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.ProgressiveStreamResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class LoadStreamsResultCollector(
    private val model: DetailsViewModel,
    private val hasHomeServerConnections: Boolean,
    private val requestId: Long,
    private val requestMediaType: MediaType,
    private val requestMediaId: Int
) : FlowCollector<ProgressiveStreamResult> {
    override suspend fun emit(result: ProgressiveStreamResult) {
        // Read before the shown streams: a home server's or VOD streams added while it is read are kept.
        val installedAddons = model.streamRepository.getInstalledAddons().first()
        // This check comes after the suspending addon read, so a request that replaced this one
        // during that read causes the result to be dropped.
        if (!model.isCurrentRequest(requestId = requestId, mediaType = requestMediaType, mediaId = requestMediaId)) {
            return
        }

        val existingSupplemental = model._uiState.value.streams.filter { isSupplementalStream(it) }
        // Streams are deduplicated by trimmed URL plus source name
        val merged = (result.streams + existingSupplemental).distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" }
        val display = model.sortPlayableStreamsFirst(merged)
        // Disabled addons and subtitle addons don't count toward hasAddons.
        val addonCount = installedAddons.count { it.isEnabled && it.type != AddonType.SUBTITLE }
        val supplementalPending = model.homeServerAppendJob?.isActive == true || model.vodAppendJob?.isActive == true
        // Loading stays true only while nothing is shown and more may still arrive: a non-final
        // result, home server connections, or an active append job.
        model._uiState.value = model._uiState.value.copy(
            streams = display,
            subtitles = result.subtitles,
            isStreamsLoading = display.isEmpty() && (!result.isFinal || hasHomeServerConnections || supplementalPending),
            hasAddons = addonCount > 0 || hasHomeServerConnections
        )
        model.prewarmVisibleStreams(display)
    }
}
