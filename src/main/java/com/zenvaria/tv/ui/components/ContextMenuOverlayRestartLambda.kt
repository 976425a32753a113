/*
 * Holds the arguments of a context menu overlay call (visibility, texts, enabled and focused
 * flags, six callbacks, two changed values and a defaults value) and replays them through
 * restartContextMenuOverlay when invoked with a Composer and an Int.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.Composer

class ContextMenuOverlayRestartLambda(
    val isVisible: Boolean,
    val title: String,
    val subtitle: String,
    val isEnabled: Boolean,
    val isFocused: Boolean,
    val onPlay: () -> Unit,
    val onToggleWatched: () -> Unit,
    val onToggleFavorite: () -> Unit,
    val onAddToList: () -> Unit,
    val onRemove: () -> Unit,
    val onDismiss: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    // Restarts the context menu overlay with the captured arguments and flags
    override fun invoke(composer: Composer, force: Int) {
        // Both changed values and defaults are passed in captured order, ahead of the composer and
        // force supplied at call time.
        restartContextMenuOverlay(
            isVisible,
            title,
            subtitle,
            isEnabled,
            isFocused,
            onPlay,
            onToggleWatched,
            onToggleFavorite,
            onAddToList,
            onRemove,
            onDismiss,
            changed,
            changed1,
            defaults,
            composer,
            force,
        )
    }
}
