/*
 * Holds the arguments of a compact context menu call (visibility, title, subtitle, enabled flag,
 * four callbacks and a changed value) and replays them through restartCompactContextMenu when
 * invoked with a Composer and an Int.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.Composer

class CompactContextMenuRestartLambda(
    val isVisible: Boolean,
    val title: String,
    val subtitle: String,
    val isEnabled: Boolean,
    val onPlay: () -> Unit,
    val onToggleWatched: () -> Unit,
    val onAddToList: () -> Unit,
    val onDismiss: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    // Restarts the compact context menu with the captured arguments and flags
    override fun invoke(composer: Composer, force: Int) {
        // Arguments go in by position, so this order must match restartCompactContextMenu's
        // parameters; the captured changed value comes before the composer and force supplied at
        // call time.
        restartCompactContextMenu(
            isVisible,
            title,
            subtitle,
            isEnabled,
            onPlay,
            onToggleWatched,
            onAddToList,
            onDismiss,
            changed,
            composer,
            force,
        )
    }
}
