/*
 * Draws one cell of a person's known-for row: a poster cropped into a 2:3 box over a dark fill,
 * with the title under it. Clicking the cell reports its media type and id. One instance captures
 * the list and the callback and serves every index the lazy row asks for, reading the item at that
 * index each time.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.TextPrimary

/**
 * Holds no per-cell state, so the same instance can be reused for every index and every
 * composition.
 */
internal class KnownForItemContent(
    private val items: List<MediaItem>,
    private val onMediaClick: (MediaType, Int) -> Unit,
) {
    /**
     * The LazyItemScope receiver is unused; it lets the call sit inside an items block as
     * with(content) { invoke(index) }.
     */
    @Composable
    @Suppress("UnusedReceiverParameter")
    fun LazyItemScope.invoke(
        index: Int,
    ) {
        // Throws if index is outside items.
        val item = items[index]
        // Fixed 110dp width; with the 2:3 box below, the poster is about 165dp tall. A click
        // anywhere in the cell passes the item's mediaType and id.
        Column(
            modifier = Modifier
                .width(110.dp)
                .clickable { onMediaClick(item.mediaType, item.id) },
        ) {
            // The dark fill shows wherever the image draws nothing, such as before it loads.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF1A1A1A)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Crop fills the box and trims whatever overflows; the title doubles as the
                // content description.
                AsyncImage(
                    model = item.image,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Long titles stop at two lines with an ellipsis, so items stay the same height.
            Text(
                text = item.title,
                color = TextPrimary,
                style = ZenvariaTypography.caption.copy(fontSize = 12.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
