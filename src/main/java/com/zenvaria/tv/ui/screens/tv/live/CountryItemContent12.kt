package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Item content for a country category in the sidebar list; when the country is expanded
 * its child categories are shown indented below it.
 */
class CountryItemContent12(
    private val items: List<LiveCategory>,
    private val selectedId: String?,
    private val expanded: Boolean,
    private val expandedCountry: MutableState<String?>,
    private val onSelect: (LiveCategory) -> Unit,
    private val onTopBoundaryFocusChanged: (Boolean) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws the country row at index, then its children when this country is open and the sidebar
     * is expanded. changed carries the caller's per-parameter change bits.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Bits 1-3 (mask 14) describe scope and bits 4-6 (mask 112) describe index. When the
        // caller left them unset, the composer is asked and the answer is recorded as 4 (changed)
        // or 2 (same), or 32/16 for index.
        if (changed and 14 == 0) dirty =
            dirty or (if (composer.changed(scope)) 4 else 2)
        if (changed and 112 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when scope and index both report "same" (dirty masked to 146)
        // and the composer allows skipping. Otherwise everything below runs.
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
            val country = item as LiveCategory
            composer.startReplaceableGroup(-1048621674)
            sourceInformation(
                composer,
                "C*355@16226L621,354@16154L36,345@15702L1168:CategorySidebar.kt#qnwad4"
            )
            // expandedCountry holds a single id, so at most one country is open at a time. Opening
            // another closes the previous one.
            val isExpanded =
                expandedCountry.value == country.id
            val label = country.label
            val unreadCount = country.count
            val countryId = country.id
            val selectedCountry = selectedId == country.id
            val hasChildren = country.children.isNotEmpty()
            val showCollapsedDot = expanded
            composer.startReplaceableGroup(-1419282271)
            sourceInformation(composer, "CC(remember):CategorySidebar.kt#9igjgp")
            // isExpanded is part of the key. The handler below captures it, and without this key a
            // stale handler would keep toggling the wrong way.
            val invalid = composer.changed(isExpanded) or composer.changed(expandedCountry) or
                ((itemChanged and 112 xor 48) > 32 && composer.changedInstance(country) || itemChanged and 48 == 32) or
                composer.changed(onSelect)
            var value = composer.rememberedValue()
            if (invalid || value === Composer.Empty) {
                // Clicking an open country only collapses it and does not select it. Clicking a
                // closed one opens it and selects it.
                value = {
                    if (isExpanded) expandedCountry.value = null
                    else {
                        expandedCountry.value = country.id
                        onSelect(country)
                    }
                    Unit
                }
                composer.updateRememberedValue(value)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            val onClick = value as () -> Unit
            composer.startReplaceableGroup(-1419285160)
            sourceInformation(composer, "CC(remember):CategorySidebar.kt#9igjgp")
            val invalid1 = composer.changed(onTopBoundaryFocusChanged)
            var value1 = composer.rememberedValue()
            // Focus lift always reports true. The handler is rebuilt only when
            // onTopBoundaryFocusChanged changes.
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
                vodGenreIcon = null,
                isSelected = selectedCountry,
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
                countryId = countryId,
                hasChildren = hasChildren,
                isExpanded = isExpanded,
                indentStart = 0.dp,
                labelFontSize = TextUnit.Unspecified,
                modifier = null,
                `$composer` = composer,
                `$changed` = 384,
                `$changed1` = 0,
                `$changed2` = 0,
                // bitmask of the parameters that take their default values
                `$changed3` = 956301184
            )
            // Both branches below close this group exactly once. Adding an early return or another
            // branch without an end call would unbalance the composition.
            composer.startReplaceableGroup(-1419260891)
            sourceInformation(composer, "*379@17511L22,378@17431L36,370@17009L555")
            // Children appear only when this country is the open one and the sidebar itself is
            // expanded. A country with an empty children list draws nothing extra.
            if (!isExpanded || !expanded) {
                composer.endReplaceableGroup()
            } else {
                for (element in country.children) {
                    val child = element as LiveCategory
                    val isSelected = selectedId == child.id
                    // Child rows are set in by 40 dp with a 10.5 sp label to read as nested under
                    // the country. They never carry a country id or children of their own.
                    val indentStart = 40.dp
                    val labelFontSize = 10.5.sp
                    composer.startReplaceableGroup(1848511209)
                    sourceInformation(composer, "CC(remember):CategorySidebar.kt#9igjgp")
                    // Each child gets its own group and handler, keyed on onSelect and the child
                    // instance. A child click selects without touching expandedCountry.
                    val invalid2 = composer.changed(onSelect) or composer.changedInstance(child)
                    var value2 = composer.rememberedValue()
                    if (invalid2 || value2 === Composer.Empty) {
                        value2 = { onSelect(child) }
                        composer.updateRememberedValue(value2)
                    }
                    composer.endReplaceableGroup()
                    @Suppress("UNCHECKED_CAST")
                    val onChildClick = value2 as () -> Unit
                    composer.startReplaceableGroup(1848508663)
                    sourceInformation(composer, "CC(remember):CategorySidebar.kt#9igjgp")
                    val invalid3 = composer.changed(onTopBoundaryFocusChanged)
                    var value3 = composer.rememberedValue()
                    if (invalid3 || value3 === Composer.Empty) {
                        value3 = {
                            onTopBoundaryFocusChanged.invoke(true)
                            Unit
                        }
                        composer.updateRememberedValue(value3)
                    }
                    composer.endReplaceableGroup()
                    @Suppress("UNCHECKED_CAST")
                    SidebarRow(
                        label = child.label,
                        unreadCount = child.count,
                        vodGenreIcon = null,
                        isSelected = isSelected,
                        expanded = true,
                        onClick = onChildClick,
                        onKeyTopFocusLift = value3 as () -> Unit,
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
                        indentStart = indentStart,
                        labelFontSize = labelFontSize,
                        modifier = null,
                        `$composer` = composer,
                        `$changed` = 24960,
                        `$changed1` = 0,
                        `$changed2` = 113246208,
                        // bitmask of the parameters that take their default values
                        `$changed3` = 671088512
                    )
                }
                composer.endReplaceableGroup()
            }
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed and skipping is allowed, so the previous output for this item is
            // kept as is.
            composer.skipToGroupEnd()
        }
    }
}
