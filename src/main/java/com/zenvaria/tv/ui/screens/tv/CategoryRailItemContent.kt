/*
 * Renders one row of the group rail for a given index by reading the group name, its focus,
 * favorite and menu state, then passing them with item-bound callbacks to GroupRailItem. Focus and
 * menu state are matched by index, while the favorite, hidden and move actions are bound to the
 * group name.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Group rail items: callbacks are remembered per index or group. */
internal class CategoryRailItemContent(
    private val items: List<String>,
    private val isFocused: Boolean,
    private val focusedGroupIndex: Int,
    private val favoriteGroups: Set<String>,
    private val showMenuForIndex: Int,
    private val onGroupClick: (Int) -> Unit,
    private val onGroupLongPress: (Int) -> Unit,
    private val onDismissMenu: () -> Unit,
    private val onToggleFavorite: (String) -> Unit,
    private val onToggleHidden: (String) -> Unit,
    private val onMoveUp: (String) -> Unit,
    private val onMoveToTop: (String) -> Unit,
    private val onMoveDown: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // A row shows focus only while the rail itself is focused, so a stale focusedGroupIndex
        // draws nothing once focus leaves the rail.
        val focused = isFocused && index == focusedGroupIndex
        val isFavorite = group in favoriteGroups
        val showMenu = index == showMenuForIndex
        // Index-bound lambdas are remembered per callback and index, so their identity stays the
        // same across recompositions unless either key changes.
        val onClick = remember(onGroupClick, index) { { onGroupClick(index) } }
        val onLongPress = remember(onGroupLongPress, index) { { onGroupLongPress(index) } }
        // The dismiss callback takes no item argument and is passed through unwrapped.
        val onDismiss = onDismissMenu
        // Name-bound actions are keyed on the group, so after a reorder the lambda follows the
        // group name rather than the row position.
        val toggleFavorite = remember(onToggleFavorite, group) { { onToggleFavorite(group) } }
        val toggleHidden = remember(onToggleHidden, group) { { onToggleHidden(group) } }
        val moveUp = remember(onMoveUp, group) { { onMoveUp(group) } }
        val moveToTop = remember(onMoveToTop, group) { { onMoveToTop(group) } }
        val moveDown = remember(onMoveDown, group) { { onMoveDown(group) } }
        GroupRailItem(
            group = group,
            isFocused = focused,
            isFavorite = isFavorite,
            showMenu = showMenu,
            onClick = onClick,
            onLongPress = onLongPress,
            onDismissMenu = onDismiss,
            onToggleFavorite = toggleFavorite,
            onToggleHidden = toggleHidden,
            onMoveUp = moveUp,
            onMoveToTop = moveToTop,
            onMoveDown = moveDown
        )
    }
}
