/*
 * Draws one discover-screen row per list index, with a clickable title above a horizontal list of
 * that category's items. RowItem is called from a lazy list's item block with an index into the
 * shared category list. Focus changes inside the row are reported through FocusedRowCallback to
 * the shared focusedRowIndex. The item cards come from discoverRowContent, which receives the
 * category, its row kind, the pending ids and the navigation callbacks. Only row 0 attaches
 * firstRowFocusRequester, so that row must be composed before anything requests focus through it.
 */
package com.zenvaria.tv.ui.screens.discover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem

/**
 * Renders one category row of the discover screen: the row title followed by
 * a horizontal list of the category's items.
 */
internal class DiscoverRowItem(
    private val items: List<Category>,
    private val focusedRowIndex: MutableIntState,
    private val firstRowFocusRequester: FocusRequester,
    private val episeerrPendingIds: Set<String>,
    private val onNavigateToCollection: (String) -> Unit,
    private val onNavigateToDetails: (com.zenvaria.tv.data.model.MediaType, Int) -> Unit,
    private val rulePickerItem: MutableState<MediaItem?>,
) {
    /**
     * Being an extension on LazyItemScope, this can only be called inside a lazy list item; index
     * must lie within items, or the lookup below throws IndexOutOfBoundsException.
     */
    @Composable
    fun LazyItemScope.RowItem(index: Int) {
        val category = items[index]
        // Row kind is chosen by id: an exact match for the watchlist, a prefix for collections, so
        // "collection_row_42" counts as a collection row and "my_watchlist" does not.
        val isWatchlistRow = category.id == "my_watchlist"
        val isCollectionRow = category.id.startsWith("collection_row_")
        // Tracks which row currently holds focus
        val onRowFocusChanged: (FocusState) -> Unit = remember(index) { FocusedRowCallback(index, focusedRowIndex) }
        // The column has no focus target of its own, so the callback sees focus state changes as
        // focus enters or leaves the cards inside this row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)  // Compact spacing between rows
                .onFocusChanged(onRowFocusChanged)
        ) {
            Text(
                text = category.title,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 14.sp,
                // Tapping the title opens the whole row.
                modifier = Modifier.padding(start = 48.dp, top = 16.dp, bottom = 10.dp).clickable { onNavigateToCollection(category.id) }
            )

            // Row content is rebuilt only when one of its inputs changes.
            val rowContent: LazyListScope.() -> Unit = remember(
                isWatchlistRow,
                category,
                episeerrPendingIds,
                isCollectionRow,
                onNavigateToCollection,
                onNavigateToDetails,
            ) {
                // rulePickerItem is handed over as the same shared state object rather than its
                // current value.
                discoverRowContent(
                    category = category,
                    isWatchlistRow = isWatchlistRow,
                    episeerrPendingIds = episeerrPendingIds,
                    isCollectionRow = isCollectionRow,
                    onNavigateToCollection = onNavigateToCollection,
                    onNavigateToDetails = onNavigateToDetails,
                    rulePickerItem = rulePickerItem,
                )
            }

            // On row 0, focusGroup groups the row's cards for focus traversal, so a request on the
            // shared requester lands inside this row; other rows get no requester.
            LazyRow(
                // The first row is the target of the initial focus request
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (index == 0) Modifier.focusRequester(firstRowFocusRequester).focusGroup()
                        else Modifier
                    ),
                contentPadding = PaddingValues(horizontal = 48.dp),
                content = rowContent
            )
        }
    }
}
