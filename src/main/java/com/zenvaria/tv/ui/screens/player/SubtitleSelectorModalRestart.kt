package com.zenvaria.tv.ui.screens.player

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Subtitle

// Recomposition lambda that redraws the subtitle selector with the captured arguments.
fun subtitleSelectorModalRestart(
    subtitles: List<*>,
    selectedSubtitle: Subtitle,
    audioTracks: List<*>,
    currentStreamIndex: Int,
    initialPanel: Int,
    visibleRows: Int,
    sources: List<*>,
    panelWidth: Int,
    rowHeight: Int,
    spacing: Int,
    streamLabel: String,
    onSelectSubtitle: (Any?) -> Unit,
    onSelectAudio: (Any?) -> Unit,
    onSelectSource: (Any?) -> Unit,
    onDismiss: () -> Unit,
    changed: Int,
    changed1: Int,
    default: Int
): (Composer, Int) -> Unit = { composer, force ->
    SubtitleSelectorModal(
        subtitles,
        selectedSubtitle,
        audioTracks,
        currentStreamIndex,
        initialPanel,
        visibleRows,
        sources,
        panelWidth,
        rowHeight,
        spacing,
        streamLabel,
        onSelectSubtitle,
        onSelectAudio,
        onSelectSource,
        onDismiss,
        changed,
        changed1,
        default,
        composer,
        force
    )
}
