/*
 * Handles key-down events for a screen that picks and orders pinned apps, reading and writing
 * shared Compose state. focusedIdx moves over rows 0 to installedApps.size, where the extra last
 * row is the save row. pinnedOrder holds the package names (the first of each pair) in pinned
 * order. Enter toggles pinning or saves, Left and Right shift the focused app within the pinned
 * order, and Back dismisses.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ManageAppsKeyHandler(
    private val installedApps: List<Pair<String, String>>,
    private val onSave: (List<String>) -> Unit,
    private val onDismiss: () -> Unit,
    private val focusedIdx: MutableIntState,
    private val pinnedOrder: MutableState<List<String>>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false so other handlers can receive them.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.DirectionUp -> {
                if (focusedIdx.intValue > 0) focusedIdx.intValue--
                return true
            }

            Key.DirectionDown -> {
                // One past the last app is the save row
                if (focusedIdx.intValue < installedApps.size) focusedIdx.intValue++
                return true
            }

            Key.DirectionRight -> {
                // pos is -1 when focus is on the save row or the app is unpinned, so nothing
                // moves.
                val pkg = installedApps.getOrNull(focusedIdx.intValue)?.first
                val pos = pkg?.let { pinnedOrder.value.indexOf(it) } ?: -1
                // Moves the app one slot later; e.g. [a,b,c] with a focused gives [b,a,c], while a
                // focused c stays put.
                if (pos >= 0 && pos < pinnedOrder.value.size - 1) {
                    val reordered = pinnedOrder.value.toMutableList()
                    reordered.removeAt(pos)
                    reordered.add(pos + 1, pkg!!)
                    // Assigning a new list to the state, rather than editing it in place, is what
                    // Compose observes.
                    pinnedOrder.value = reordered
                }
                return true
            }

            Key.DirectionLeft -> {
                val pkg = installedApps.getOrNull(focusedIdx.intValue)?.first
                val pos = pkg?.let { pinnedOrder.value.indexOf(it) } ?: -1
                // pos > 0 skips both unpinned apps (-1) and an app that is already first.
                if (pos > 0) {
                    val reordered = pinnedOrder.value.toMutableList()
                    reordered.removeAt(pos)
                    reordered.add(pos - 1, pkg!!)
                    pinnedOrder.value = reordered
                }
                return true
            }

            Key.Enter, Key.DirectionCenter -> {
                if (focusedIdx.intValue < installedApps.size) {
                    val pkg = installedApps[focusedIdx.intValue].first
                    // Unpinning removes the package; pinning appends it to the end of the order.
                    pinnedOrder.value = if (pkg in pinnedOrder.value) {
                        (pinnedOrder.value - pkg).toMutableList()
                    } else {
                        (pinnedOrder.value + pkg).toMutableList()
                    }
                } else {
                    // The save row passes the current order to onSave.
                    onSave(pinnedOrder.value)
                }
                return true
            }

            Key.Back -> {
                onDismiss()
                return true
            }

            else -> {}
        }
        // Unhandled keys return false.
        return false
    }
}
