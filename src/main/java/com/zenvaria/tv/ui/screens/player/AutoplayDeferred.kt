/*
 * Delays autoplay so that better sources can arrive first. After the quality window it prefers the
 * newest merged snapshot in lastMergedStreams over the list it was called with. If home-server
 * connections exist but none of those candidates is a home_server stream, it waits out the rest of
 * that window and re-sorts the candidates together with the streams already in the UI.
 * autoplaySelected is shared with other autoplay paths, so it is set before selection to keep them
 * from choosing a second time.
 */
package com.zenvaria.tv.ui.screens.player

import android.util.Log
import com.zenvaria.tv.data.model.StreamSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.autoplayDeferred(
    autoplayQualityWindowMs: Long,
    autoplaySelected: Ref.BooleanRef,
    lastMergedStreams: Ref.ObjectRef<List<StreamSource>>,
    hasHomeServerConnections: Boolean,
    homeServerAutoplayWaitMs: Long,
    collectionStartMs: Long,
    preferredLanguage: String?,
    mergedStreams: List<StreamSource>,
) {
    delay(autoplayQualityWindowMs)
    // Another path may already have autoplayed during the quality window; a home-server or VOD
    // source picked last is waited for, and chosen when its search ends.
    if (autoplaySelected.element || awaitsPreferredSupplementalStream()) return

    // An empty snapshot means no later merge was recorded, so the list passed in at launch is used
    // instead.
    val latestMergedSnapshot = lastMergedStreams.element
    val finalCandidates = if (latestMergedSnapshot.isNotEmpty()) {
        latestMergedSnapshot
    } else {
        mergedStreams
    }
    val needsHomeServerWindow = hasHomeServerConnections &&
        finalCandidates.none { stream -> stream.addonId == "home_server" }
    val autoplayCandidates = if (needsHomeServerWindow) {
        // The wait counts from collection start, not from now. For example, a 4000 ms wait with
        // 2500 ms already elapsed sleeps 1500 ms more. If the time has already passed, there is no
        // extra delay.
        val remainingHomeServerWaitMs = homeServerAutoplayWaitMs -
            (System.currentTimeMillis() - collectionStartMs)
        if (remainingHomeServerWaitMs > 0L) {
            delay(remainingHomeServerWaitMs)
        }
        sortStreamsByQualityAndSize(
            (_uiState.value.streams + finalCandidates)
                .distinctBy { "${it.url?.trim().orEmpty()}|${it.source}" },
            preferredLanguage = preferredLanguage
        )
    } else {
        finalCandidates
    }
    // Nothing to play, so the flag stays clear and another path can still autoplay later.
    if (autoplayCandidates.isEmpty()) return
    // A source chosen during these waits (by another autoplay path or the user) stays.
    if (autoplaySelected.element || _uiState.value.selectedStream != null) return

    autoplaySelected.element = true
    val elapsedMs = System.currentTimeMillis() - collectionStartMs
    Log.i("PlayerViewModel", "Autoplay selecting after quality window streams=${autoplayCandidates.size} elapsedMs=$elapsedMs")
    playbackDiag("autoplayDeferred streams=${autoplayCandidates.size} top=${autoplayCandidates.take(5).joinToString(" | ") { streamDiag(it) }}")
    autoplaySelectBest(autoplayCandidates, preferredLanguage)
}
