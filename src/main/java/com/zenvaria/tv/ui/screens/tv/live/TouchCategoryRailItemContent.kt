/*
 * Returns a lazy-list item lambda that draws one category pill by index. The lambda reads
 * items[index], so index must be within the list. It marks the pill active when its id equals
 * selectedId, which picks the fill and text colors, and tapping the pill passes the item's id to
 * onSelect.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

// Content of one category pill in the touch category rail, keyed by list index.
internal fun TouchCategoryRailItemContent(
    items: List<TouchCategoryRailItem>,
    selectedId: String,
    onSelect: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val active = selectedId == item.id
    val c = LiveColors
    Box(
        modifier = Modifier
            .height(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (active) c.accent else c.panel)
            .clickable { onSelect(item.id) }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Active pills draw the label in the background color so it contrasts with the accent
            // fill.
            Text(
                text = item.label,
                style = LiveType.catLabel.copy(color = if (active) c.bg else c.fg)
            )
            // The count appears only when it is positive, so zero or negative counts leave just
            // the label.
            if (item.count > 0) {
                // Row spacing also applies around this spacer, so label and count sit 8 + 2 + 8 =
                // 18dp apart.
                Spacer(Modifier.width(2.dp))
                // When the pill is active, the count uses the background color at 0.82 alpha so it
                // stays dimmer than the label.
                Text(
                    text = formatCount(item.count),
                    style = LiveType.numberMono.copy(color = if (active) c.bg.copy(0.82f) else c.fgMute)
                )
            }
        }
    }
}
