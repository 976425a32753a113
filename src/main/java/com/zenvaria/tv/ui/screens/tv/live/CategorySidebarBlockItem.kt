/*
 * Draws one sidebar row for each blocked category, and each row can unblock its playlist group. A
 * click passes blacklisted = true to onSetGroupState, while the unblock action passes false.
 * menuForGroup is shared with the caller and names the group whose menu is open.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.runtime.MutableState

/**
 * These rows always report top-boundary focus as false.
 */
internal fun LazyListScope.categorySidebarBlockItem(
    items: List<LiveCategory>,
    expanded: Boolean,
    onSetGroupState: (groupName: String, blacklisted: Boolean) -> Unit,
    onTopBoundaryFocusChanged: (Boolean) -> Unit,
    menuForGroup: MutableState<String?>
) = items(items) { cat ->
    SidebarRow(
        label = cat.label,
        count = cat.count,
        icon = Icons.Filled.Block,
        selected = false,
        isDisabled = menuForGroup.value == cat.playlistGroupName,
        showUnblockAction = cat.playlistGroupName != null,
        expanded = expanded,
        onClick = {
            cat.playlistGroupName?.let { onSetGroupState(it, true) }
        },
        onTopBoundaryFocusChanged = { onTopBoundaryFocusChanged(false) },
        onRequestOpenMenu = {
            cat.playlistGroupName?.let { menuForGroup.value = it }
        },
        onRequestCloseMenu = { menuForGroup.value = null },
        onUnblockGroup = {
            cat.playlistGroupName?.let { group ->
                onSetGroupState(group, false)
                // Reset after unblocking, so the menu closes and this row is no longer shown as
                // disabled.
                menuForGroup.value = null
            }
        }
    )
}
