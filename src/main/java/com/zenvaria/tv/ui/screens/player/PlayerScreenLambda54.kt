package com.zenvaria.tv.ui.screens.player

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Subtitle

// Recomposition lambda that redraws the subtitle selector with the captured arguments.
fun PlayerScreenLambda54(
    subtitles: List<*>,
    selectedSubtitle: Subtitle,
    options: List<*>,
    selectedIndex: Int,
    focusedIndex: Int,
    count: Int,
    sources: List<*>,
    width: Int,
    height: Int,
    spacing: Int,
    label: String,
    onSelect: (Any?) -> Unit,
    onChange: (Any?) -> Unit,
    onToggle: (Any?) -> Unit,
    onDismiss: () -> Unit,
    flags: Int,
    flags2: Int,
    flags3: Int
): (Composer, Int) -> Unit = { composer, changed ->
    SubtitleSelectorModal(
        subtitles,
        selectedSubtitle,
        options,
        selectedIndex,
        focusedIndex,
        count,
        sources,
        width,
        height,
        spacing,
        label,
        onSelect,
        onChange,
        onToggle,
        onDismiss,
        flags,
        flags2,
        flags3,
        composer,
        changed
    )
}
