/*
 * Stores the full argument set of one media context menu call, together with the stored changed,
 * changed1 and defaults masks.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.Composer

/**
 * Recomposition callback that re-runs the context menu with its captured arguments.
 */
class MediaContextMenuRestartLambda(
    private val isVisible: Boolean,
    private val title: String,
    private val isInWatchlist: Boolean,
    private val isWatched: Boolean,
    private val isContinueWatching: Boolean,
    private val onPlay: () -> Unit,
    private val onViewDetails: () -> Unit,
    private val onToggleWatchlist: () -> Unit,
    private val onToggleWatched: () -> Unit,
    private val onRemove: () -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // Arguments must stay in the order of restartMediaContextMenu's parameters, with the
        // stored masks ahead of the composer and the flags given at invoke time.
        return restartMediaContextMenu(
            isVisible, title, isInWatchlist, isWatched, isContinueWatching,
            onPlay, onViewDetails, onToggleWatchlist, onToggleWatched, onRemove, onDismiss,
            changed, changed1, defaults, composer, changedFlags
        )
    }
}
