/*
 * Shows a title's actions as a centred card over a dimmed screen. ContextMenuOverlay and
 * CompactContextMenu each pick a list of ContextAction entries from isEnabled and pass it, with a
 * callback for each entry, to ContextMenuCard. The card draws the rows, keeps the highlighted
 * index in remembered state, and hands that state, the list and the run-then-dismiss action to
 * ContextMenuKeyHandler. Every chosen entry runs its callback and then onDismiss. The two restart
 * functions call the matching menu again from the arguments a restart lambda captured.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** An entry of the context menus, with the label it shows. */
enum class ContextAction(val label: String) {
    /**
     * Declaration order is display order: the enabled overlay lists the entries as declared, so
     * moving a constant here moves its row.
     */
    PLAY("Play"),
    TOGGLE_WATCHED("Toggle watched"),
    TOGGLE_FAVORITE("Toggle favourite"),
    ADD_TO_LIST("Add to list"),
    REMOVE("Remove"),
}

/**
 * The context menu of a title: play, watched, favourite, add to list and remove. Without
 * [isEnabled] only play, watched and remove are offered; it takes focus while [isFocused].
 */
@Composable
fun ContextMenuOverlay(
    isVisible: Boolean,
    title: String,
    subtitle: String,
    isEnabled: Boolean,
    isFocused: Boolean,
    onPlay: () -> Unit,
    onToggleWatched: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToList: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before the card is composed drops the card's remembered state, so each time the
    // menu reappears the highlight starts again at the first row.
    if (!isVisible) return
    // Enabled gives all five entries, Play through Remove; disabled gives three, so Remove sits at
    // index 2 instead of 4.
    val actions = if (isEnabled) ContextAction.entries.toList()
    else listOf(ContextAction.PLAY, ContextAction.TOGGLE_WATCHED, ContextAction.REMOVE)
    // isFocused becomes the card's takeFocus flag, and each entry is routed to exactly one
    // callback.
    ContextMenuCard(title, subtitle, actions, isFocused, onDismiss) { action ->
        when (action) {
            ContextAction.PLAY -> onPlay()
            ContextAction.TOGGLE_WATCHED -> onToggleWatched()
            ContextAction.TOGGLE_FAVORITE -> onToggleFavorite()
            ContextAction.ADD_TO_LIST -> onAddToList()
            ContextAction.REMOVE -> onRemove()
        }
    }
}

/** The short form of the menu: play, watched and add to list; only play without [isEnabled]. */
@Composable
fun CompactContextMenu(
    isVisible: Boolean,
    title: String,
    subtitle: String,
    isEnabled: Boolean,
    onPlay: () -> Unit,
    onToggleWatched: () -> Unit,
    onAddToList: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!isVisible) return
    // Enabled gives Play, watched and add to list; disabled leaves Play alone.
    val actions = if (isEnabled) listOf(ContextAction.PLAY, ContextAction.TOGGLE_WATCHED, ContextAction.ADD_TO_LIST)
    else listOf(ContextAction.PLAY)
    // The compact menu always asks for focus; Play and any entry not matched below run onPlay.
    ContextMenuCard(title, subtitle, actions, true, onDismiss) { action ->
        when (action) {
            ContextAction.TOGGLE_WATCHED -> onToggleWatched()
            ContextAction.ADD_TO_LIST -> onAddToList()
            else -> onPlay()
        }
    }
}

/** Up/Down move over [actions], Enter (or a tap) runs one and closes the menu, Back or a tap outside closes it. */
@Composable
private fun ContextMenuCard(
    title: String,
    subtitle: String,
    actions: List<ContextAction>,
    takeFocus: Boolean,
    onDismiss: () -> Unit,
    run: (ContextAction) -> Unit,
) {
    // The highlighted row index, shared with the key handler; the rows read it on each
    // composition, so changing it moves the highlight.
    val focusedIndex = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    // Both the row taps and the key handler go through this, so the callback always runs before
    // the menu is dismissed.
    val onAction: (ContextAction) -> Unit = { run(it); onDismiss() }
    // Keyed on takeFocus, so it runs again when the flag changes; a false value requests nothing,
    // and any failure of requestFocus is swallowed so the card still shows.
    LaunchedEffect(takeFocus) { if (takeFocus) runCatching { focusRequester.requestFocus() } }
    // A tap on the dimmed backdrop dismisses; pointerInput is keyed on onDismiss so the detector
    // restarts with a new callback.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.Center,
    ) {
        // focusRequester and onKeyEvent come before focusable, so focus requests and key events
        // apply to that focus target.
        Column(
            modifier = Modifier.testTag("context_menu").width(420.dp)
                .background(Color(0xFF1A1A1A), RoundedCornerShape(16.dp))
                .focusRequester(focusRequester)
                .onKeyEvent(ContextMenuKeyHandler(onDismiss, actions, focusedIndex, onAction))
                .focusable()
                .padding(16.dp),
        ) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
            // A blank subtitle takes no space at all.
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, modifier = Modifier.padding(8.dp))
            actions.forEachIndexed { index, action ->
                val focused = index == focusedIndex.intValue
                // The highlighted row is drawn inverted, black text on white.
                Text(
                    text = action.label,
                    color = if (focused) Color.Black else Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (focused) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                        .clickable { onAction(action) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/**
 * Runs [ContextMenuOverlay] or [CompactContextMenu] with the arguments a compiled restart of it
 * captured. The masks are Compose's bookkeeping for a compiled call; a call written in source
 * derives them again.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartContextMenuOverlay(
    isVisible: Boolean, title: String, subtitle: String, isEnabled: Boolean, isFocused: Boolean, onPlay: () -> Unit,
    onToggleWatched: () -> Unit, onToggleFavorite: () -> Unit, onAddToList: () -> Unit, onRemove: () -> Unit,
    onDismiss: () -> Unit, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
) {
    // The extra masks are ignored; the cast treats the parameterless composable lambda as a
    // function of Composer and Int, and force goes in as its changed flags.
    val content: @Composable () -> Unit = {
        ContextMenuOverlay(isVisible, title, subtitle, isEnabled, isFocused, onPlay, onToggleWatched, onToggleFavorite, onAddToList, onRemove, onDismiss)
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
}

/**
 * Works like the overlay restart, but for the compact menu with its single mask, which is likewise
 * ignored.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartCompactContextMenu(
    isVisible: Boolean, title: String, subtitle: String, isEnabled: Boolean, onPlay: () -> Unit,
    onToggleWatched: () -> Unit, onAddToList: () -> Unit, onDismiss: () -> Unit, changed: Int, composer: Composer, force: Int,
) {
    val content: @Composable () -> Unit = {
        CompactContextMenu(isVisible, title, subtitle, isEnabled, onPlay, onToggleWatched, onAddToList, onDismiss)
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
}
