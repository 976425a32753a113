package com.zenvaria.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvaria.tv.data.model.Profile

/** The top bar's tabs, in the order they are shown. */
enum class SidebarItem(val label: String) {
    HOME("HOME"),
    SEARCH("SEARCH"),
    DISCOVER("DISCOVER"),
    TV("TV"),
    CAMERAS("CAMERAS"),
    SETTINGS("SETTINGS"),
}

/** Height the top bar takes; screens start their content below it. */
val appTopBarContentTopInset: Dp = 72.dp

/** The tabs shown: Cameras only when Frigate is configured. */
fun topBarItems(frigateConfigured: Boolean): List<SidebarItem> =
    SidebarItem.entries.filter { it != SidebarItem.CAMERAS || frigateConfigured }

/** Focus index of a tab; the profile entry, when there is a profile, follows the last tab. */
fun topBarSelectedIndex(item: SidebarItem, hasProfile: Boolean, frigateConfigured: Boolean): Int =
    topBarItems(frigateConfigured).indexOf(item).coerceAtLeast(0)

fun topBarMaxIndex(hasProfile: Boolean, frigateConfigured: Boolean): Int =
    topBarItems(frigateConfigured).size - (if (hasProfile) 0 else 1)

/** The tab at a focus index, or null for the profile entry. */
fun topBarFocusedItem(index: Int, hasProfile: Boolean, frigateConfigured: Boolean): SidebarItem? =
    topBarItems(frigateConfigured).getOrNull(index)

/**
 * The bar of top-level tabs and the profile entry. Focus is driven by the screen's key handler:
 * [focusedIndex] is the highlighted entry while [isSidebarFocused]. A tap on an entry calls [onSelect]
 * with the tab, or null for the profile.
 */
@Composable
fun AppTopBar(
    selectedItem: SidebarItem,
    isSidebarFocused: Boolean,
    focusedIndex: Int,
    profile: Profile?,
    frigateConfigured: Boolean = com.zenvaria.tv.util.LocalFrigateConfigured.current,
    onSelect: (SidebarItem?) -> Unit = {},
    modifier: Modifier = Modifier,
    syncStatusLabel: String? = null,
    clockText: String? = null,
) {
    val items = topBarItems(frigateConfigured)
    Row(
        modifier = modifier.fillMaxWidth().height(appTopBarContentTopInset).padding(horizontal = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEachIndexed { index, item ->
            val focused = isSidebarFocused && index == focusedIndex
            val selected = item == selectedItem
            Box(
                modifier = Modifier
                    .testTag("topbar_${item.name.lowercase()}")
                    .background(if (focused) Color.White else Color.Transparent, RoundedCornerShape(50))
                    .clickable { onSelect(item) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = item.label,
                    color = if (focused) Color.Black else if (selected) Color.White else Color(0xFFB3B3B3),
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.weight(1f))
        syncStatusLabel?.let { Text(it, color = Color(0xFFB3B3B3), fontSize = 13.sp, modifier = Modifier.testTag("topbar_sync")) }
        clockText?.let { Text(it, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 8.dp).testTag("topbar_clock")) }
        if (profile != null) {
            val focused = isSidebarFocused && focusedIndex == items.size
            Box(
                modifier = Modifier
                    .testTag("topbar_profile")
                    .size(40.dp)
                    .background(Color(profile.color), CircleShape)
                    .then(if (focused) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
                    .clickable { onSelect(null) },
                contentAlignment = Alignment.Center,
            ) {
                Text(profile.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
        }
    }
}
