/*
 * Turns each progressive stream-resolution result into player UI state and decides when autoplay
 * picks a stream. Each emission filters new streams, merges them with supplemental streams already
 * in the UI, sorts them, and updates progress, status and error text. It then either selects the
 * best stream at once or starts a single deferred autoplay job that waits for better candidates.
 * State that outlives one emission and is shared with the caller lives in Ref holders: the last
 * merged list, the once-only flags and the deferred job.
 */
package com.zenvaria.tv.ui.screens.player

import android.util.Log
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.repository.ProgressiveStreamResult
import com.zenvaria.tv.util.AppLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The Ref holders are shared with the deferred autoplay job through autoplayDeferred, so a flag or
 * list written here is visible there too.
 */
class MediaStreamCollector(
    private val viewModel: PlayerViewModel,
    private val preferredLanguage: String,
    private val lastMergedStreams: Ref.ObjectRef<List<StreamSource>>,
    private val hasHomeServerConnections: Boolean,
    private val streamingAddonCount: Int,
    private val sourceEmptyReported: Ref.BooleanRef,
    private val isFirstEmission: Ref.BooleanRef,
    private val collectionStartMs: Long,
    private val homeServerAutoplayWaitMs: Long,
    private val autoplaySelected: Ref.BooleanRef,
    private val autoplayDeferredJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val autoplayMaxWindowMs: Long,
    private val autoplayQualityWindowMs: Long
) : FlowCollector<ProgressiveStreamResult> {

    override suspend fun emit(progressive: ProgressiveStreamResult) {
        // The flag is set before any early use of the streams, so other code sees resolution as
        // final for this emission.
        if (progressive.isFinal) {
            viewModel.primaryStreamResolutionFinal = true
        }
        val allStreams = progressive.streams
            .filter {
                // The URL is trimmed first, so a whitespace-only or null URL is dropped, as is any
                // magnet link in any letter case.
                val u = it.url?.trim().orEmpty()
                u.isNotBlank() && !u.startsWith("magnet:", ignoreCase = true)
            }
        val existingSupplemental = viewModel._uiState.value.streams
            .filter { viewModel.isSupplementalStream(it) }
        // The key is "url|source", so the same URL from two sources stays twice. Fresh streams
        // come first, so on a duplicate the new copy is kept over the existing supplemental one.
        val merged = (allStreams + existingSupplemental).distinctBy { stream ->
            val u = stream.url?.trim().orEmpty()
            "$u|${stream.source}"
        }
        val mergedStreams = viewModel.sortStreamsByQualityAndSize(merged, preferredLanguage)
        // The deferred autoplay job reads this holder to see lists from emissions after the one
        // that launched it.
        lastMergedStreams.element = mergedStreams

        val supplementalLoading = (viewModel.homeServerAppendJob?.isActive == true) ||
            (viewModel.vodAppendJob?.isActive == true)
        // The error waits for the final emission, because home-server or VOD append jobs may still
        // add streams to an empty list.
        val shouldShowEmptyError = progressive.isFinal &&
            mergedStreams.isEmpty() &&
            !hasHomeServerConnections &&
            !supplementalLoading
        val hasAnyStreamingAddon = streamingAddonCount != 0
        val emptySourceMessage = if (shouldShowEmptyError) {
            if (!hasAnyStreamingAddon) {
                "No streaming addons configured.\n\nGo to Settings → Addons to add a streaming addon, then come back and try again."
            } else {
                "No streams found for this content. The addons may not have sources for this title."
            }
        } else null
        if (emptySourceMessage != null) {
            // The exception is recorded once per collection, even if several final emissions come
            // back empty.
            if (!sourceEmptyReported.element) {
                sourceEmptyReported.element = true
                AppLogger.recordException(
                    IllegalStateException("Playback source list empty"),
                    viewModel.playbackDiagnosticContext(
                        "source_list_empty",
                        null,
                        mapOf(
                            "streaming_addon_count" to streamingAddonCount.toString(),
                            "has_home_server_connections" to hasHomeServerConnections.toString(),
                            "completed_addons" to progressive.completedAddons.toString(),
                            "total_addons" to progressive.totalAddons.toString(),
                            "supplemental_loading" to supplementalLoading.toString()
                        )
                    )
                )
            }

        }
        // A totalAddons of 0 becomes 1 to avoid dividing by zero. For example, 3 of 4 completed
        // gives 0.75. Progress is capped at 0.99 until the final emission, which reports 1.
        val totalAddonsSafe = progressive.totalAddons.coerceAtLeast(1)
        val normalizedCompleted = progressive.completedAddons.coerceIn(0, totalAddonsSafe)
        val progress = if (progressive.isFinal) {
            1f
        } else {
            (normalizedCompleted.toFloat() / totalAddonsSafe.toFloat()).coerceIn(0f, 0.99f)
        }
        val phase = if (progressive.isFinal) {
            null
        } else {
            if (mergedStreams.isNotEmpty()) {
                "Found ${mergedStreams.size} sources ($normalizedCompleted/$totalAddonsSafe)"
            } else {
                "Searching $normalizedCompleted/$totalAddonsSafe sources"
            }
        }
        // Emissions without subtitles keep the ones already loaded.
        val filteredSubs = if (progressive.subtitles.isEmpty()) {
            viewModel._uiState.value.subtitles
        } else {
            viewModel.filterSubsByPreferredLanguage(progressive.subtitles)
        }
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLoading = false,
            isResolving = mergedStreams.isEmpty() && (!progressive.isFinal || hasHomeServerConnections || supplementalLoading),
            streams = mergedStreams,
            subtitles = filteredSubs,
            sourceLoadProgress = if (progressive.isFinal) null else progress,
            statusMessage = phase,
            errorMessage = emptySourceMessage,
            showSourceError = shouldShowEmptyError && !hasAnyStreamingAddon
        )
        viewModel.prewarmTopStreams(mergedStreams, preferredLanguage)

        // This is a cache hit when the very first emission is already final and has streams. The
        // flag is cleared right after, so only one emission can qualify.
        val cacheHit = isFirstEmission.element && progressive.isFinal && mergedStreams.isNotEmpty()
        isFirstEmission.element = false

        val elapsedMs = System.currentTimeMillis() - collectionStartMs
        val hasHomeServerStream = mergedStreams.any { it.addonId == "home_server" }
        // Autoplay holds off for a home-server stream until homeServerAutoplayWaitMs has passed
        // since collection started.
        val waitingForHomeServer = hasHomeServerConnections &&
            !hasHomeServerStream &&
            elapsedMs < homeServerAutoplayWaitMs
        // A stream counts as ready when it is marked cached, is not flagged as not web-ready, and
        // has a URL.
        val hasApiCachedReadyStream = mergedStreams.any { s ->
            s.behaviorHints?.cached == true &&
                s.behaviorHints?.notWebReady != true &&
                !s.url.isNullOrBlank()
        }
        // The deferred job is launched at most once, on the first non-empty emission before a
        // selection. It gets this emission's list plus the shared holder for later ones.
        if (!autoplaySelected.element &&
            mergedStreams.isNotEmpty() &&
            autoplayDeferredJob.element == null
        ) {
            autoplayDeferredJob.element = scope.launch {
                viewModel.autoplayDeferred(
                    autoplayQualityWindowMs = autoplayQualityWindowMs,
                    autoplaySelected = autoplaySelected,
                    lastMergedStreams = lastMergedStreams,
                    hasHomeServerConnections = hasHomeServerConnections,
                    homeServerAutoplayWaitMs = homeServerAutoplayWaitMs,
                    collectionStartMs = collectionStartMs,
                    preferredLanguage = preferredLanguage,
                    mergedStreams = mergedStreams
                )
            }
        }
        val topStream = mergedStreams.firstOrNull()
        val preferredStreamReady = viewModel.hasRequestedPreferredStream(mergedStreams)
        // Once autoplayMaxWindowMs has elapsed, this overrides the wait for a preferred
        // supplemental stream and counts as a reason to select.
        val forceTimeoutSelection = elapsedMs >= autoplayMaxWindowMs
        // Selection needs streams, no pending home-server wait, and no preferred supplemental
        // stream still awaited. It also needs at least one reason to commit: a cache hit, the
        // final emission, a cached ready stream, the requested preferred stream, an excellent top
        // stream, or timeout.
        val shouldSelectNow = !autoplaySelected.element &&
            mergedStreams.isNotEmpty() &&
            !waitingForHomeServer &&
            (forceTimeoutSelection || !viewModel.awaitsPreferredSupplementalStream()) &&
            (
                cacheHit ||
                progressive.isFinal ||
                hasApiCachedReadyStream ||
                preferredStreamReady ||
                viewModel.isExcellentAutoplayCandidate(topStream) ||
                forceTimeoutSelection
            )
        if (shouldSelectNow) {
            // Setting the flag first and cancelling the deferred job keeps a stream from being
            // selected twice.
            autoplaySelected.element = true
            autoplayDeferredJob.element?.cancel()
            autoplayDeferredJob.element = null
            Log.i(
                "PlayerViewModel",
                "Autoplay selecting streams=${mergedStreams.size} completed=$normalizedCompleted/$totalAddonsSafe final=${progressive.isFinal} cached=$hasApiCachedReadyStream preferred=$preferredStreamReady elapsedMs=$elapsedMs top=${topStream?.quality}/${topStream?.size}"
            )
            viewModel.playbackDiag(
                "autoplayNow streams=${mergedStreams.size} completed=$normalizedCompleted/$totalAddonsSafe final=${progressive.isFinal} cached=$hasApiCachedReadyStream preferred=$preferredStreamReady top=${mergedStreams.take(5).joinToString(" | ") { viewModel.streamDiag(it) }}"
            )
            // Selection uses this emission's sorted list, not the shared holder.
            viewModel.autoplaySelectBest(mergedStreams, preferredLanguage)
        }
    }
}
