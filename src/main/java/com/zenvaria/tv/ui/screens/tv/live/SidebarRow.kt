/*
 * Draws one row of the category sidebar and chooses a category's icon by id. SidebarRow handles
 * its own focus border and Enter/Up keys, then stops after the icon or flag when the sidebar is
 * collapsed. containsId searches a category and its children recursively, for example to tell
 * whether a selected group sits under a country.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * One row of the category sidebar. A collapsed sidebar ([expanded] false) shows only the icon or
 * flag. D-pad Up on a row reports [onTopBoundaryFocusChanged] (the list decides whether it is the top).
 */
@Composable
fun SidebarRow(
    label: String,
    count: Int,
    icon: ImageVector?,
    isActive: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
    onTopBoundaryFocusChanged: () -> Unit,
    modifier: Modifier = Modifier,
    flag: String? = null,
    hasChildren: Boolean = false,
    isExpanded: Boolean = false,
    requester: FocusRequester? = null,
    indentDp: Dp = 0.dp,
    labelFontSizeSp: TextUnit = TextUnit.Unspecified
) {
    // Tracks focus so the 2 dp accent border appears only on the focused row.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier
            .fillMaxWidth()
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onPreviewKeyEvent {
                // Keys that isEnter accepts are consumed on both down and up, and the click fires
                // on release. The key-down therefore never reaches clickable, and each press
                // clicks once.
                if (isEnter(it)) {
                    if (it.type == KeyEventType.KeyUp) onClick()
                    return@onPreviewKeyEvent true
                }
                // Up is reported but not consumed, so focus still moves up after the callback
                // runs.
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp) onTopBoundaryFocusChanged()
                false
            }
            .background(if (isActive) LiveColors.accent.copy(alpha = 0.25f) else Color.Transparent)
            .border(2.dp, if (focused) LiveColors.accent else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(start = 12.dp + indentDp, end = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A flag takes the icon's place; with neither, the label starts the row.
        if (flag != null) Text(flag, modifier = Modifier.padding(end = 8.dp))
        else if (icon != null) Icon(icon, null, tint = if (isActive) LiveColors.accent else LiveColors.fgMute, modifier = Modifier.padding(end = 8.dp).size(18.dp))
        // When collapsed, the row ends after the icon or flag, with no label, count or chevron.
        if (!expanded) return@Row
        Text(
            label, style = LiveType.catLabel, fontSize = labelFontSizeSp,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // Counts of 1000 or more are shortened, e.g. 1234 shows "1.2k".
        Text(formatCount(count), style = LiveType.numberMono)
        if (hasChildren) Icon(if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = LiveColors.fgMute)
    }
}

/**
 * Fixed ids pick their own icons, any "country:" id gets the Public icon, and everything else,
 * "group:" ids included, gets the folder.
 */
fun iconFor(category: LiveCategory): ImageVector = when {
    category.id == "all" -> Icons.Filled.Apps
    category.id == "fav" -> Icons.Filled.Star
    category.id == "recent" -> Icons.Filled.History
    category.id.startsWith("country:") -> Icons.Filled.Public
    else -> Icons.Filled.Folder
}

/** True when [id] is [category] itself or one of its descendants. */
fun containsId(category: LiveCategory, id: String?): Boolean =
    id != null && (category.id == id || category.children.any { containsId(it, id) })
