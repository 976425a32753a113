/*
 * Shows the long-press menu as a card over a dimmed screen. MediaContextMenu turns its flags into
 * a list of MenuItem label and callback pairs and keeps the highlighted index in remembered state.
 * It passes the list, onDismiss and the index to MediaContextMenuKeyHandler, while taps run an
 * entry and then onDismiss. restartMediaContextMenu calls the menu again from the arguments a
 * MediaContextMenuRestartLambda captured.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One entry of a context menu. */
class MenuItem(val label: String, val action: () -> Unit)

/**
 * The long-press menu of a title: play, details, watchlist, watched and (in continue watching)
 * remove. Up/Down move, Enter runs the entry and closes the menu, Back closes it.
 */
@Composable
fun MediaContextMenu(
    isVisible: Boolean,
    title: String,
    isInWatchlist: Boolean,
    isWatched: Boolean,
    isContinueWatching: Boolean,
    onPlay: () -> Unit,
    onViewDetails: () -> Unit,
    onToggleWatchlist: () -> Unit,
    onToggleWatched: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * Returning early drops the remembered list and highlight, so a reopened menu starts on Play
     * again.
     */
    if (!isVisible) return
    /**
     * Rebuilt only when a flag or an entry callback changes; title and onDismiss are not keys
     * because no entry uses them. Callers that pass new lambda instances on each composition
     * rebuild the list every time.
     */
    val menuItems = remember(isInWatchlist, isWatched, isContinueWatching, onPlay, onViewDetails, onToggleWatchlist, onToggleWatched, onRemove) {
        // The null fifth entry is dropped, so the list has four rows (indices 0 to 3) unless
        // isContinueWatching adds a fifth.
        listOfNotNull(
            MenuItem("Play", onPlay),
            MenuItem("View details", onViewDetails),
            MenuItem(if (isInWatchlist) "Remove from watchlist" else "Add to watchlist", onToggleWatchlist),
            MenuItem(if (isWatched) "Mark as unwatched" else "Mark as watched", onToggleWatched),
            if (isContinueWatching) MenuItem("Remove from continue watching", onRemove) else null,
        )
    }
    /**
     * The highlighted row, starting at Play; the key handler and the row colours share it.
     */
    val focusedIndex = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    /**
     * Keyed on Unit, so focus is requested once each time the menu enters composition; a failed
     * request is swallowed.
     */
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            // A tap outside the menu closes it (a gesture, so the entries keep their own semantics).
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.Center,
    ) {
        // The key handler and focusRequester sit before focusable, so they act on this focus
        // target.
        Column(
            modifier = Modifier
                .testTag("media_context_menu")
                .width(420.dp)
                .background(Color(0xFF1A1A1A), RoundedCornerShape(16.dp))
                .focusRequester(focusRequester)
                .onKeyEvent(MediaContextMenuKeyHandler(menuItems, onDismiss, focusedIndex))
                .focusable()
                .padding(16.dp),
        ) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
            menuItems.forEachIndexed { index, entry ->
                val focused = index == focusedIndex.intValue
                // The highlighted row is drawn inverted, black on white.
                Text(
                    text = entry.label,
                    color = if (focused) Color.Black else Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (focused) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                        .clickable {
                            // The entry runs before the menu closes, in the same order as the key
                            // path.
                            entry.action()
                            onDismiss()
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/**
 * Re-enters [MediaContextMenu] with captured arguments ([MediaContextMenuRestartLambda]).
 * The masks are Compose's bookkeeping for a compiled call; a call written in source derives them again.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartMediaContextMenu(
    isVisible: Boolean, title: String, isInWatchlist: Boolean, isWatched: Boolean, isContinueWatching: Boolean,
    onPlay: () -> Unit, onViewDetails: () -> Unit, onToggleWatchlist: () -> Unit, onToggleWatched: () -> Unit,
    onRemove: () -> Unit, onDismiss: () -> Unit, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
): Any? {
    // The masks are ignored; the parameterless composable lambda is cast to a function of Composer
    // and Int and run with force as its changed flags.
    val content: @Composable () -> Unit = {
        MediaContextMenu(
            isVisible, title, isInWatchlist, isWatched, isContinueWatching,
            onPlay, onViewDetails, onToggleWatchlist, onToggleWatched, onRemove, onDismiss,
        )
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
    // The restart lambda forwards this value, so its invoke always yields Unit.
    return Unit
}
