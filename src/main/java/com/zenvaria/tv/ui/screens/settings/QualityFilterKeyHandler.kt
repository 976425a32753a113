/*
 * Turns D-pad and keyboard presses into navigation for two settings modals. Each handler is a
 * (KeyEvent) -> Boolean that acts only on key-down events, changes Compose state owned by the
 * caller, and returns true to consume the key. The first walks a form of numbered items: 0 and 1
 * are text fields, and 2 and 3 are a side-by-side pair. The second moves between rows of filters,
 * each with three actions, and a footer with two actions; a boolean flag records which of the two
 * regions has focus.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.runtime.MutableState
import com.zenvaria.tv.data.model.QualityFilterConfig

/**
 * focusedIndex stays within 0 to totalItems - 1. regexPattern is a plain String fixed at
 * construction, so the save check in Enter reads the value captured when this handler was built.
 */
public class QualityFilterKeyHandler(
  private val onDismiss: () -> Unit,
  private val totalItems: Int,
  private val deviceNameRequester: FocusRequester,
  private val regexPatternRequester: FocusRequester,
  private val regexPattern: String,
  private val onSave: () -> Unit,
  private val focusedIndex: MutableIntState,
) : (KeyEvent) -> Boolean {
  public override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types skip to return false, so they are never consumed.
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.Back, Key.Escape -> {
                    onDismiss()
                    return true
                }
                // Up stops at index 0 but still consumes the key, so focus cannot leave the form
                // this way.
                Key.DirectionUp -> {
                    if (focusedIndex.intValue > 0) focusedIndex.intValue--
                    return true
                }
                Key.DirectionDown -> {
                    // With totalItems 4, Down stops at 3. With totalItems 0 the bound is -1 and
                    // nothing moves.
                    if (focusedIndex.intValue < totalItems - 1) focusedIndex.intValue++
                    return true
                }
                Key.DirectionLeft -> {
                    // Left and Right only switch between items 2 and 3. On any other item they are
                    // consumed with no effect.
                    if (focusedIndex.intValue == 3) focusedIndex.intValue = 2
                    return true
                }
                Key.DirectionRight -> {
                    if (focusedIndex.intValue == 2) focusedIndex.intValue = 3
                    return true
                }
                // Items 0 and 1 move real focus into their text fields. Item 3 saves only when the
                // trimmed pattern is non-blank, so a pattern of "   " does nothing.
                Key.Enter, Key.DirectionCenter -> {
                    when (focusedIndex.intValue) {
                        0 -> deviceNameRequester.requestFocus()
                        1 -> regexPatternRequester.requestFocus()
                        2 -> onDismiss()
                        3 -> if (regexPattern.trim().isNotBlank()) onSave()
                    }
                    return true
                }
            }
        }
        return false
    }
}

// D-pad navigation for the quality filters modal: rows of filters with
// toggle/edit/delete actions, then a footer with close/add actions.
internal class QualityFiltersModalKeyHandler(
    private val onDismiss: () -> Unit,
    private val hasFilters: Boolean,
    private val filters: List<QualityFilterConfig>,
    private val onAdd: () -> Unit,
    private val onToggle: (String) -> Unit,
    private val onEdit: (QualityFilterConfig) -> Unit,
    private val onDelete: (String) -> Unit,
    private val isFooterFocusedState: MutableState<Boolean>,
    private val selectedFilterIndex: MutableIntState,
    private val selectedFooterAction: MutableIntState,
    private val selectedFilterAction: MutableIntState
) : (KeyEvent) -> Boolean {
    /**
     * Row index and action index are kept separately, so the chosen action (0 toggle, 1 edit, 2
     * delete) carries over as the selection moves between rows.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.Back, Key.Escape -> { onDismiss(); return true }
            Key.DirectionUp -> {
                if (isFooterFocusedState.value) {
                    // Going up from the footer returns to the list only when there are filters.
                    // The previous row index is reused.
                    if (hasFilters) isFooterFocusedState.value = false
                } else if (selectedFilterIndex.intValue > 0) {
                    selectedFilterIndex.intValue = selectedFilterIndex.intValue - 1
                }
                return true
            }
            Key.DirectionDown -> {
                if (!isFooterFocusedState.value) {
                    // Going down past the last row moves to the footer. With an empty list,
                    // lastIndex is -1, so the first Down goes straight to the footer. Down inside
                    // the footer does nothing.
                    if (selectedFilterIndex.intValue < filters.lastIndex) {
                        selectedFilterIndex.intValue = selectedFilterIndex.intValue + 1
                    } else {
                        isFooterFocusedState.value = true
                    }
                }
                return true
            }
            Key.DirectionLeft -> {
                if (isFooterFocusedState.value) {
                    if (selectedFooterAction.intValue > 0) {
                        selectedFooterAction.intValue = selectedFooterAction.intValue - 1
                    }
                } else if (selectedFilterAction.intValue > 0) {
                    selectedFilterAction.intValue = selectedFilterAction.intValue - 1
                }
                return true
            }
            Key.DirectionRight -> {
                if (isFooterFocusedState.value) {
                    // Footer actions are limited to 0 and 1, and row actions to 0 through 2.
                    if (selectedFooterAction.intValue < 1) {
                        selectedFooterAction.intValue = selectedFooterAction.intValue + 1
                    }
                } else if (selectedFilterAction.intValue < 2) {
                    selectedFilterAction.intValue = selectedFilterAction.intValue + 1
                }
                return true
            }
            Key.Enter, Key.DirectionCenter -> {
                // With no filters, Enter always uses the footer action, even while the footer flag
                // is false.
                if (isFooterFocusedState.value || !hasFilters) {
                    // Footer: 0 closes the modal, 1 adds a filter
                    if (selectedFooterAction.intValue == 0) onDismiss() else onAdd()
                } else {
                    // If the row index is beyond the current list, the key is consumed and no
                    // action is taken.
                    val filter = filters.getOrNull(selectedFilterIndex.intValue) ?: return true
                    when (selectedFilterAction.intValue) {
                        0 -> onToggle(filter.id)
                        1 -> onEdit(filter)
                        2 -> onDelete(filter.id)
                    }
                }
                return true
            }
        }
        // Keys other than navigation, Enter and Back are left for other handlers.
        return false
    }
}
