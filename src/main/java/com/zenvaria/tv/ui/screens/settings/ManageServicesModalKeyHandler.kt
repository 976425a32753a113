package com.zenvaria.tv.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zenvaria.tv.data.model.CatalogConfig

/**
 * Key handler for the manage-services modal. Up/Down moves focus (one step
 * past the last catalog is allowed); Enter/Center toggles the focused catalog,
 * or dismisses when focus is past the list; Back dismisses.
 */
internal class ManageServicesModalKeyHandler(
    private val children: List<CatalogConfig>,
    private val onToggle: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val focusedIdx: MutableIntState,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown is handled; KeyUp and other event types are passed on unconsumed.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.DirectionUp -> {
                // Arrow keys are consumed even at either end, so they never reach other handlers.
                if (focusedIdx.intValue > 0) focusedIdx.intValue--; return true
            }
            Key.DirectionDown -> {
                // Focus may reach children.size, a slot past the last catalog: with 3 catalogs,
                // index 3.
                if (focusedIdx.intValue < children.size) focusedIdx.intValue++; return true
            }
            Key.Enter, Key.DirectionCenter -> {
                // The slot past the end dismisses, so children is only indexed within range.
                if (focusedIdx.intValue < children.size) {
                    onToggle(children[focusedIdx.intValue].id)
                } else {
                    onDismiss()
                }
                return true
            }
            Key.Back -> { onDismiss(); return true }
            else -> return false
        }
    }
}
