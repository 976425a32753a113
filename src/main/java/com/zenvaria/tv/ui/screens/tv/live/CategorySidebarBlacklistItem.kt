/*
 * Draws one sidebar row for each hidden category, and each row can bring its playlist group back
 * into view or block it. Every change goes through onSetGroupState as a group name plus a
 * blacklisted flag. menuForGroup is shared with the caller and holds the name of the group whose
 * menu is open, and a row is shown disabled while that name matches its own group.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberNew
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.MutableState

/**
 * Rows with no playlistGroupName get no group actions, and their callbacks do nothing because each
 * is guarded by ?.let. A new category gets the FiberNew icon, but its NEW badge shows only while
 * the sidebar is expanded.
 */
internal fun LazyListScope.categorySidebarBlacklistItem(
    items: List<LiveCategory>,
    expanded: Boolean,
    groupBlacklistEnabled: Boolean,
    onSetGroupState: (groupName: String, blacklisted: Boolean) -> Unit,
    onTopBoundaryFocusChanged: (Boolean) -> Unit,
    menuForGroup: MutableState<String?>
) = items(items) { cat ->
    SidebarRow(
        label = cat.label,
        count = cat.count,
        icon = if (cat.isNew) Icons.Filled.FiberNew else Icons.Filled.VisibilityOff,
        selected = false,
        badge = if (cat.isNew && expanded) "NEW" else null,
        isDisabled = menuForGroup.value == cat.playlistGroupName,
        showGroupActions = cat.playlistGroupName != null,
        showBlacklistUpdate = cat.playlistGroupName != null && groupBlacklistEnabled,
        expanded = expanded,
        onClick = {
            cat.playlistGroupName?.let { onSetGroupState(it, false) }
        },
        onTopBoundaryFocusChanged = { onTopBoundaryFocusChanged(false) },
        onRequestOpenMenu = {
            cat.playlistGroupName?.let { menuForGroup.value = it }
        },
        onRequestCloseMenu = { menuForGroup.value = null },
        onSelectGroup = {
            cat.playlistGroupName?.let { group ->
                onSetGroupState(group, false)
                // Clearing menuForGroup after the change closes the menu and re-enables the row.
                // For example, choosing group "News" calls onSetGroupState("News", false) and then
                // sets null.
                menuForGroup.value = null
            }
        },
        onToggleBlockFromMenu = {
            cat.playlistGroupName?.let { group ->
                onSetGroupState(group, true)
                // Blocking from the menu passes true and closes the menu in the same way.
                menuForGroup.value = null
            }
        }
    )
}
