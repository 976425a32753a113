package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Item content for a country category in the sidebar list; when the country is expanded
 * its child categories are shown indented below it.
 */
class CountryItemContent(
    private val items: List<LiveCategory>,
    private val selectedId: String?,
    private val expanded: Boolean,
    private val expandedCountry: MutableState<String?>,
    private val onSelect: (LiveCategory) -> Unit,
    private val onTopBoundaryFocusChanged: (Boolean) -> Unit
) {
    /**
     * Draws the country row at index, then its children when this country is open and the sidebar
     * is expanded.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val expandedCountry = expandedCountry
        val onSelect = onSelect
        val onTopBoundaryFocusChanged = onTopBoundaryFocusChanged
        // Throws IndexOutOfBoundsException if index is outside items.
        val country = items[index]
        // expandedCountry holds a single id, so at most one country is open at a time. Opening
        // another closes the previous one.
        val isExpanded = expandedCountry.value == country.id
        // isExpanded is part of the key. The handler captures it, and without this key a stale
        // handler would keep toggling the wrong way.
        val onClick = remember<() -> Unit>(isExpanded, expandedCountry, country, onSelect) {
            {
                // Clicking an open country only collapses it and does not select it. Clicking a
                // closed one opens it and selects it.
                if (isExpanded) expandedCountry.value = null
                else {
                    expandedCountry.value = country.id
                    onSelect(country)
                }
            }
        }
        // Focus lift always reports true. The handler is rebuilt only when
        // onTopBoundaryFocusChanged changes.
        val onTopLift = remember<() -> Unit>(onTopBoundaryFocusChanged) { { onTopBoundaryFocusChanged(true) } }
        SidebarRow(
            label = country.label,
            count = country.count,
            icon = null,
            isActive = selectedId == country.id,
            expanded = expanded,
            onClick = onClick,
            onTopBoundaryFocusChanged = onTopLift,
            flag = country.flagEmoji,
            hasChildren = country.children.isNotEmpty(),
            isExpanded = isExpanded
        )
        // Children appear only when this country is the open one and the sidebar itself is
        // expanded. A country with an empty children list draws nothing extra.
        if (isExpanded && expanded) {
            for (child in country.children) {
                // Each child gets its own handler, keyed on onSelect and the child instance. A
                // child click selects without touching expandedCountry.
                val onChildClick = remember<() -> Unit>(onSelect, child) { { onSelect(child) } }
                // Child rows are set in by 40 dp with a 10.5 sp label to read as nested under the
                // country. They never carry a country id or children of their own.
                SidebarRow(
                    label = child.label,
                    count = child.count,
                    icon = null,
                    isActive = selectedId == child.id,
                    expanded = true,
                    onClick = onChildClick,
                    onTopBoundaryFocusChanged = onTopLift,
                    indentDp = 40.dp,
                    labelFontSizeSp = 10.5.sp
                )
            }
        }
    }
}
