/*
 * Renders one entry of the live category sidebar for a given list index, emitting several
 * SidebarRow calls inside that single lazy item. The category's own row always appears. A
 * Favorites sort row appears below it when Favorites is selected and the sidebar is expanded.
 * Nested rows appear under the "all" group when it is open. The shared expandedAll state is
 * flipped by clicking the "all" row and read on the next composition to decide whether its
 * children show. Focus requesters go only to the selected row or, failing that, to the first
 * top-level category.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Item content of the category sidebar list: one category row plus its sort toggle and nested rows. */
class CategorySidebarItemContent(
    private val items: List<LiveCategory>,
    private val tree: LiveCategoryTree,
    private val selectedId: String?,
    private val activeCategoryFocusRequester: FocusRequester?,
    private val firstCategoryFocusRequester: FocusRequester?,
    private val expanded: Boolean,
    private val expandedAll: MutableState<Boolean>,
    private val onSelect: (String) -> Unit,
    private val onTopBoundaryFocusChanged: (Boolean) -> Unit,
    private val favoriteSortMode: FavoriteSortMode,
    private val onFavoriteSortToggle: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each property is copied into a local first; the remembered lambdas below capture these
        // locals.
        val items = items
        val tree = tree
        val selectedId = selectedId
        val activeCategoryFocusRequester = activeCategoryFocusRequester
        val firstCategoryFocusRequester = firstCategoryFocusRequester
        val expanded = expanded
        val expandedAll = expandedAll
        val onSelect = onSelect
        val onTopBoundaryFocusChanged = onTopBoundaryFocusChanged
        val favoriteSortMode = favoriteSortMode
        val onFavoriteSortToggle = onFavoriteSortToggle
        val cat = items[index]
        // "First" means the first top-level category of the tree, not index 0 of items, so the two
        // can differ.
        val isFirst = tree.top.firstOrNull()?.id == cat.id
        val isActiveRow = selectedId == cat.id
        // An "all" category with no children is treated as an ordinary row: no expand arrow, and
        // clicks do not toggle.
        val isAllGroup = cat.id == "all" && cat.children.isNotEmpty()
        val groupExpanded = isAllGroup && expandedAll.value
        // The selected row takes precedence. If the first category is also selected, it gets the
        // active requester and the first-category requester stays unattached.
        SidebarRow(
            label = cat.label,
            count = cat.count,
            icon = iconFor(cat),
            isActive = isActiveRow,
            expanded = expanded,
            hasChildren = isAllGroup,
            isExpanded = groupExpanded,
            requester = if (isActiveRow) activeCategoryFocusRequester
                        else if (isFirst) firstCategoryFocusRequester
                        else null,
            onClick = remember<() -> Unit>(isAllGroup, expandedAll, onSelect, cat) {
                {
                    // The "all" group toggles its nested categories open or closed.
                    if (isAllGroup) {
                        // The toggle runs before selection, so a click both selects "all" and
                        // flips its open state. Clicking it twice opens and then closes the group.
                        expandedAll.value = !expandedAll.value
                    }
                    onSelect(cat.id)
                }
            },
            onTopBoundaryFocusChanged = remember<() -> Unit>(onTopBoundaryFocusChanged) {
                { onTopBoundaryFocusChanged(false) }
            }
        )
        // Sort toggle under Favorites when it is the active category.
        if (cat.id == "fav" && selectedId == "fav" && expanded) {
            // Because this when is used as a value, every FavoriteSortMode needs a branch here.
            val sortLabel = when (favoriteSortMode) {
                FavoriteSortMode.DateAdded -> "Sort: Date Added"
                FavoriteSortMode.Alphabetical -> "Sort: A \u2192 Z"
                FavoriteSortMode.ByNumber -> "Sort: By #"
                FavoriteSortMode.RecentlyUsed -> "Sort: Recently Used"
            }
            // The sort row is never active, shows count 0 and gets no focus requester. Its click
            // only calls onFavoriteSortToggle and never onSelect.
            SidebarRow(
                label = sortLabel,
                count = 0,
                icon = Icons.Default.Sort,
                isActive = false,
                expanded = true,
                onClick = onFavoriteSortToggle,
                onTopBoundaryFocusChanged = remember<() -> Unit>(onTopBoundaryFocusChanged) {
                    { onTopBoundaryFocusChanged(false) }
                },
                indentDp = 16.dp,
                labelFontSizeSp = 10.sp
            )
        }
        // A collapsed sidebar hides the children even while expandedAll stays true. Expanding the
        // sidebar again shows them without another toggle.
        if (isAllGroup && groupExpanded && expanded) {
            cat.children.forEach { child ->
                SidebarRow(
                    label = child.label,
                    count = child.count,
                    icon = iconFor(child),
                    flag = child.flagEmoji,
                    isActive = selectedId == child.id,
                    expanded = true,
                    hasChildren = child.children.isNotEmpty(),
                    isExpanded = containsId(child, selectedId),
                    requester = if (selectedId == child.id) activeCategoryFocusRequester else null,
                    onClick = remember<() -> Unit>(onSelect, child) {
                        { onSelect(child.id) }
                    },
                    onTopBoundaryFocusChanged = remember<() -> Unit>(onTopBoundaryFocusChanged) {
                        { onTopBoundaryFocusChanged(false) }
                    },
                    indentDp = 28.dp,
                    labelFontSizeSp = 10.5.sp
                )
                // The same containsId check drives the child's isExpanded flag above, so the arrow
                // state matches whether grandchildren are shown.
                if (containsId(child, selectedId)) {
                    // Grandchild rows get no focus requester, even when selected, so
                    // activeCategoryFocusRequester is not attached at this depth.
                    child.children.forEach { grandchild ->
                        SidebarRow(
                            label = grandchild.label,
                            count = grandchild.count,
                            icon = iconFor(grandchild),
                            isActive = selectedId == grandchild.id,
                            expanded = true,
                            onClick = remember<() -> Unit>(onSelect, grandchild) {
                                { onSelect(grandchild.id) }
                            },
                            onTopBoundaryFocusChanged = remember<() -> Unit>(onTopBoundaryFocusChanged) {
                                { onTopBoundaryFocusChanged(false) }
                            },
                            indentDp = 48.dp,
                            labelFontSizeSp = 9.5.sp
                        )
                    }
                }
            }
        }
    }
}
