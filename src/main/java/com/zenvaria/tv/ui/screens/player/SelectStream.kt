/*
 * Switches playback to a chosen stream source: a coroutine on the view-model scope resolves the
 * stream through the repository. If the result has no URL, it shows an error. Otherwise it writes
 * the resolved URL, resume position and a new selection nonce into the UI state. Subtitles
 * attached to the stream are merged in at once. When currentImdbId is set, a separate refresh job
 * fetches addon subtitles, merges and language-filters them, then runs subtitle selection again.
 * The latestStreamSelection counter on the view model makes an earlier call whose resolve finishes
 * late exit before it writes any state.
 */
package com.zenvaria.tv.ui.screens.player

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.util.AppLogger
import java.net.URI
import kotlinx.coroutines.launch

fun PlayerViewModel.selectStream(resumePositionMs: Long?, stream: StreamSource) {
    // Each pick supersedes the earlier ones: a slower resolve that ends after a later pick is dropped.
    val selection = ++latestStreamSelection
    // The function returns as soon as the coroutine is launched, so callers cannot rely on the
    // state having changed when it returns.
    viewModelScope.launch {
        val selectionStartMs = System.currentTimeMillis()
        // Negative positions are clamped to 0, and null means the saved position already in state
        // is kept.
        val requestedResumePosition = resumePositionMs?.coerceAtLeast(0L)
        playbackDiag("selectStream request=${streamDiag(stream)}")
        // A resolve failure is logged and then swallowed, and the original stream is used as it
        // is, so a stream that already carries a URL can still play.
        val resolvedResult = runCatching { streamRepository.resolveStreamForPlayback(stream) }
            .onFailure { error ->
                AppLogger.recordException(
                    exception = error,
                    context = playbackDiagnosticContext("manual_stream_resolve_exception", stream)
                )
            }
        val resolvedStream = resolvedResult.getOrNull() ?: stream
        // The check comes after the suspending resolve and before every state write, including the
        // error path.
        if (selection != latestStreamSelection) return@launch
        val resolveMs = System.currentTimeMillis() - selectionStartMs
        val url = resolvedStream.url
        // A null or blank URL ends the attempt with only the loading flags and error text changed,
        // and selectedStream and streamUrl keep their old values.
        if (url.isNullOrBlank()) {
            // P2P is judged on the original stream, not the resolved one: it needs a non-blank
            // info hash, or a URL that starts with magnet: after trimming, ignoring case.
            val isP2p = !stream.infoHash.isNullOrBlank() || stream.url?.trim()?.startsWith("magnet:", ignoreCase = true) == true
            AppLogger.recordException(
                exception = IllegalStateException("Selected stream has no playable URL"),
                context = playbackDiagnosticContext(
                    "selected_stream_url_missing",
                    stream,
                    mapOf("is_p2p" to isP2p.toString())
                )
            )
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                isBuffering = false,
                errorMessage = if (isP2p) {
                    "P2P stream requires TorrServer. Install TorrServer and set its URL in Settings > Addons."
                } else {
                    "Failed to resolve stream. Try another source."
                },
                loadingMessage = null,
                loadingDetail = null
            )
            return@launch
        }
        // Parsing the host is wrapped so that a malformed URL logs an empty host instead of
        // throwing.
        Log.i(
            "PlayerViewModel",
            "Selected stream resolvedMs=$resolveMs addon=${resolvedStream.addonId} quality=${resolvedStream.quality} size=${resolvedStream.size} cached=${resolvedStream.behaviorHints?.cached == true} host=${runCatching { URI(url).host }.getOrNull().orEmpty()}"
        )
        playbackDiag("selectStream resolvedMs=$resolveMs resolved=${streamDiag(resolvedStream)} host=${hostFromUrl(url)}")
        AppLogger.breadcrumb(
            category = "Playback",
            message = "stream_selected kind=${streamKind(resolvedStream)} addon=${resolvedStream.addonId.ifBlank { "unknown" }} quality=${resolvedStream.quality.ifBlank { "unknown" }} resolve=${playbackMsBucket(resolveMs)} cached=${resolvedStream.behaviorHints?.cached == true}",
            level = "info"
        )

        // indexOf matches the unresolved stream by equals, and a result of -1 leaves
        // currentStreamIndex unchanged.
        val streamIndex = _uiState.value.streams.indexOf(stream)
        if (streamIndex >= 0) {
            currentStreamIndex = streamIndex
        }

        if (stream.subtitles.isNotEmpty()) {
            val currentSubs = _uiState.value.subtitles
            // A stream subtitle is added only if no current one shares its id or its non-blank
            // URL; for example, current ids a,b plus stream subtitles b,c adds only c.
            val newStreamSubs = stream.subtitles.filter { newSub ->
                !currentSubs.any { it.id == newSub.id || (it.url == newSub.url && newSub.url.isNotBlank()) }
            }
            if (newStreamSubs.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(subtitles = currentSubs + newStreamSubs)
            }
        }

        // An explicit resume position wins, and otherwise the saved position in state is written
        // back unchanged.
        val targetResumePosition = requestedResumePosition ?: _uiState.value.savedPosition
        // The nonce goes up on every applied selection, so picking the same URL again still yields
        // a different state.
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            isBuffering = false,
            selectedStream = resolvedStream,
            streamUrl = url,
            streamSelectionNonce = _uiState.value.streamSelectionNonce + 1,
            savedPosition = targetResumePosition,
            errorMessage = null,
            isSetupError = false,
            loadingMessage = null,
            loadingDetail = null
        )
        // This runs after the state update, so selection sees the new stream and the merged
        // subtitle list.
        scheduleSubtitleSelection(currentOriginalLanguage)

        val imdbId = currentImdbId
        if (!imdbId.isNullOrBlank()) {
            // Cancelling the previous job stops a refresh for an older selection from overwriting
            // subtitles after a newer one starts.
            subtitleRefreshJob?.cancel()
            subtitleRefreshJob = viewModelScope.launch {
                // A failure in either fetch becomes an empty list, so a failing lookup just adds
                // no subtitles.
                val localStreamSubs = runCatching {
                    streamRepository.fetchSubtitlesForSelectedStream(
                        currentMediaType,
                        imdbId,
                        currentSeason,
                        currentEpisode,
                        resolvedStream
                    )
                }.getOrDefault(emptyList())
                // Without stream-specific subtitles, fall back to a lookup not tied to the stream
                val addonSubs = if (localStreamSubs.isNotEmpty()) {
                    localStreamSubs
                } else {
                    runCatching {
                        streamRepository.fetchSubtitlesForSelectedStream(
                            currentMediaType,
                            imdbId,
                            currentSeason,
                            currentEpisode,
                            null
                        )
                    }.getOrDefault(emptyList())
                }
                // State is read again after the fetches because the list may have changed while
                // they ran; new entries need a non-blank URL that matches no existing id or URL.
                val latestSubs = _uiState.value.subtitles
                val merged = latestSubs + addonSubs.filter { newSub ->
                    newSub.url.isNotBlank() && latestSubs.none { current ->
                        current.id == newSub.id || current.url == newSub.url
                    }
                }
                // The language filter covers the whole merged list, including subtitles added
                // earlier.
                val filtered = filterSubsByPreferredLanguage(merged)
                _uiState.value = _uiState.value.copy(subtitles = filtered)
                scheduleSubtitleSelection(currentOriginalLanguage)
            }
        }
    }
}
