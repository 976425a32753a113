/*
 * Renders one Home category row for a lazy list, looking up the category by index and drawing a
 * bold white title above a horizontal LazyRow of cards. Before drawing, it derives per-row flags
 * for continue watching, ranked and collection rows, and picks a card width from the row's
 * remembered layout mode. These values, together with the logo map and the click and long-click
 * callbacks, are handed to MobileHomeRowsLazyRowContent, which is invoked on the LazyRow's own
 * scope.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.ui.components.CardLayoutMode
import com.zenvaria.tv.ui.components.rememberCatalogueRowLayoutMode
import com.zenvaria.tv.ui.focus.xadarrDpadFocusGroup
import com.zenvaria.tv.ui.theme.ZenvariaTypography

internal class MobileHomeRowsItemContent(
    private val items: List<Category>,
    private val contentStartPadding: Dp,
    private val mobileItemSpacing: Dp,
    private val cardLogoUrls: Map<String, String>,
    private val onItemClick: (MediaItem) -> Unit,
    private val onItemLongClick: (MediaItem, Boolean) -> Unit
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val category = items[index]
        // The installed apps row is not rendered here.
        if (category.id == "installed_apps") return
        val isContinueWatching = category.id == "continue_watching"
        // Ranking is decided from the title text alone and ignores case, so "Top 10 Shows" and
        // "top 10 picks" both match.
        val isRanked = category.title.contains("Top 10", ignoreCase = true)
        val isCollectionRow = category.id.startsWith("collection_row_")
        // Remembered per category id: an id of "trending" yields "home:trending", and the key is
        // rebuilt only when the id changes.
        val rowKey = remember(category.id) { "home:${category.id}" }
        val rowUsePosterCards = rememberCatalogueRowLayoutMode(rowKey) == CardLayoutMode.POSTER
        // Poster mode gives 124 dp cards, and any other layout mode gives 200 dp.
        val rowMobileItemWidth = if (rowUsePosterCards) 124.dp else 200.dp

        Column(
            modifier = Modifier
                .padding(bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier
                    .padding(start = contentStartPadding, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = localizedCategoryTitle(category),
                    style = ZenvariaTypography.sectionTitle.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    color = Color.White
                )
            }
            // The start padding matches the title row's start padding, so the first card lines up
            // with the heading.
            LazyRow(
                modifier = Modifier.xadarrDpadFocusGroup(),
                contentPadding = PaddingValues(start = contentStartPadding, top = 4.dp, end = 16.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(mobileItemSpacing)
            ) {
                // The trailing (this) applies the built content to the LazyRow's scope.
                MobileHomeRowsLazyRowContent(
                    category, isRanked, rowMobileItemWidth, isCollectionRow, cardLogoUrls, rowUsePosterCards,
                    isContinueWatching, onItemClick, onItemLongClick,
                )(this)
            }
        }
    }
}
