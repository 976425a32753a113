package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Item content for a locked category in the sidebar list, shown with a lock icon.
 */
class LockedItemContent16(
    private val items: List<LiveCategory>,
    private val selectedId: String?,
    private val expanded: Boolean,
    private val onSelect: (LiveCategory) -> Unit,
    private val onTopBoundaryFocusChanged: (Boolean) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws one locked category row. It has no expansion and no children, so a click only selects.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        if (changed and 14 == 0) dirty =
            dirty or (if (composer.changed(scope)) 4 else 2)
        if (changed and 112 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when scope and index both report "same" (dirty masked to 146)
        // and the composer allows skipping.
        if (dirty and 731 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val item = items.get(index)
            val itemChanged = dirty and 14
            val cat = item as LiveCategory
            composer.startReplaceableGroup(-1046466368)
            sourceInformation(
                composer,
                "C*395@18213L20,394@18141L36,388@17857L399:CategorySidebar.kt#qnwad4"
            )
            val label = cat.label
            val unreadCount = cat.count
            // The lock is shown through the icon slot. isLocked stays false for this row.
            val lockedVodIcon = Icons.Default.Lock
            val isSelected = selectedId == cat.id
            val showCollapsedDot = expanded
            composer.startReplaceableGroup(-1419219288)
            sourceInformation(composer, "CC(remember):CategorySidebar.kt#9igjgp")
            val selectChanged = composer.changed(onSelect)
            // The click handler is rebuilt when the category instance or onSelect changes.
            // Otherwise the remembered one is reused.
            val invalid = ((itemChanged and 112 xor 48) > 32 && composer.changedInstance(cat) ||
                itemChanged and 48 == 32) or selectChanged
            var value = composer.rememberedValue()
            if (invalid || value === Composer.Empty) {
                value = { onSelect(cat) }
                composer.updateRememberedValue(value)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            val onClick = value as () -> Unit
            composer.startReplaceableGroup(-1419221576)
            sourceInformation(composer, "CC(remember):CategorySidebar.kt#9igjgp")
            // The focus-lift handler depends only on onTopBoundaryFocusChanged and always reports
            // true.
            val invalid1 = composer.changed(onTopBoundaryFocusChanged)
            var value1 = composer.rememberedValue()
            if (invalid1 || value1 === Composer.Empty) {
                value1 = {
                    onTopBoundaryFocusChanged.invoke(true)
                    Unit
                }
                composer.updateRememberedValue(value1)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            SidebarRow(
                label = label,
                unreadCount = unreadCount,
                vodGenreIcon = lockedVodIcon,
                isSelected = isSelected,
                expanded = showCollapsedDot,
                onClick = onClick,
                onKeyTopFocusLift = value1 as () -> Unit,
                viewportModifier = null,
                isLocked = false,
                showKidsShield = false,
                disableUnselectedFocusScale = false,
                useActiveCountryHighlight = false,
                showExpansionArrow = false,
                isCollapsible = false,
                onArrowClick = null,
                channelIcon = null,
                initials = null,
                categoryAccentColor = null,
                tintUnselectedIcon = null,
                rowShape = null,
                rowBorder = null,
                rowBackgroundColor = null,
                showOrangeStripe = null,
                showUnreadBadge = null,
                countryId = null,
                hasChildren = false,
                isExpanded = false,
                indentStart = 0.dp,
                labelFontSize = TextUnit.Unspecified,
                modifier = null,
                `$composer` = composer,
                `$changed` = 0,
                `$changed1` = 0,
                `$changed2` = 0,
                // bitmask of the parameters that take their default values
                `$changed3` = 1073741696
            )
            // Closes the group opened for this item. It must pair with the start call above on
            // every path.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed and skipping is allowed, so the previous output for this item is
            // kept.
            composer.skipToGroupEnd()
        }
    }
}
