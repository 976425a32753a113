package com.zenvaria.tv.ui.components

/** The top bar's destinations, in bar order. */
enum class SidebarItem { HOME, SEARCH, DISCOVER, TV, CAMERAS, SETTINGS }

/** Index of [item] in the top bar: the profile avatar comes first when there is a profile; Cameras only with Frigate. */
fun topBarSelectedIndex(item: SidebarItem, hasProfile: Boolean, frigateConfigured: Boolean): Int {
    val items = SidebarItem.entries.filter { it != SidebarItem.CAMERAS || frigateConfigured }
    return (if (hasProfile) 1 else 0) + items.indexOf(item).coerceAtLeast(0)
}
