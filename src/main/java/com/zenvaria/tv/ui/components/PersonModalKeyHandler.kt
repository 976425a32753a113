/*
 * Handles key presses for the person modal and acts only on key-down. Back or Escape closes it,
 * left and right move the shared focused known-for index, and select opens the focused title.
 * Handled keys return true; others return false.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.PersonDetails

internal class PersonModalKeyHandler(
    private val onClose: () -> Unit,
    private val person: PersonDetails?,
    private val focusedKnownForIndex: MutableIntState,
    private val onMediaClick: (MediaType, Int) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = keyEvent.handle()

    private fun KeyEvent.handle(): Boolean {
        if (type != KeyEventType.KeyDown) return false
        return when (key) {
            Key.Back, Key.Escape -> { onClose(); true }
            Key.DirectionLeft -> { if (focusedKnownForIndex.intValue > 0) focusedKnownForIndex.intValue--; true }
            Key.DirectionRight -> {
                // With no person or list, max is 0 and the index stays put; with 3 titles it stops
                // at 2.
                val max = (person?.knownFor?.size ?: 1) - 1
                if (focusedKnownForIndex.intValue < max) focusedKnownForIndex.intValue++
                true
            }
            Key.Enter, Key.DirectionCenter -> {
                // An index past the list or a null person skips the click but still consumes the
                // key.
                person?.knownFor?.getOrNull(focusedKnownForIndex.intValue)
                    ?.let { onMediaClick(it.mediaType, it.id) }
                true
            }
            else -> false
        }
    }
}
