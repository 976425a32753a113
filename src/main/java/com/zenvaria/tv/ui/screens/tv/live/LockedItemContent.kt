package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content for a locked category in the sidebar list, shown with a lock icon.
 */
class LockedItemContent(
    private val items: List<LiveCategory>,
    private val selectedId: String?,
    private val expanded: Boolean,
    private val onSelect: (LiveCategory) -> Unit,
    private val onTopBoundaryFocusChanged: (Boolean) -> Unit
) {
    /**
     * Draws one locked category row. It has no expansion and no children, so a click only selects.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val onSelect = onSelect
        val onTopBoundaryFocusChanged = onTopBoundaryFocusChanged
        // Throws IndexOutOfBoundsException if index is outside items.
        val cat = items[index]
        // The click handler is rebuilt when the category instance or onSelect changes.
        val onClick = remember<() -> Unit>(cat, onSelect) { { onSelect(cat) } }
        // The focus-lift handler depends only on onTopBoundaryFocusChanged and always reports true.
        val onTopLift = remember<() -> Unit>(onTopBoundaryFocusChanged) { { onTopBoundaryFocusChanged(true) } }
        // The lock is shown through the icon slot.
        SidebarRow(
            label = cat.label,
            count = cat.count,
            icon = Icons.Default.Lock,
            isActive = selectedId == cat.id,
            expanded = expanded,
            onClick = onClick,
            onTopBoundaryFocusChanged = onTopLift
        )
    }
}
