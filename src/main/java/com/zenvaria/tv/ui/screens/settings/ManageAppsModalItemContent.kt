/*
 * Draws one row of a lazy list from a list of (package, label) pairs and two shared state holders,
 * the pinned package order and the focused index. Because the row reads both states during
 * composition, a change to either one recomposes the row with a new marker, highlight and label
 * colour. Nothing here writes to that state.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary

/**
 * Row content for one entry of the manage-apps list: shows the app's pin
 * position (1-based) when pinned, otherwise an empty checkbox, followed by
 * the app label. The focused row gets a light highlight.
 */
internal class ManageAppsModalItemContent(
    private val items: List<Pair<String, String>>,
    private val pinnedOrder: MutableState<List<String>>,
    private val focusedIdx: MutableIntState,
) {
    /**
     * Runs inside a lazy list item; index must be a valid position in items, or items[index]
     * throws.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The first value of the pair is only used for matching against pinnedOrder; the second is
        // only displayed.
        val (pkg, label) = items[index]
        // indexOf gives -1 for an unpinned package and the first match if a package appears twice,
        // so the pin number follows list position.
        val pinnedIdx = pinnedOrder.value.indexOf(pkg)
        val isPinned = pinnedIdx >= 0
        // Only the row whose index equals focusedIdx is highlighted.
        val isFocused = index == focusedIdx.intValue
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isFocused) Color.White.copy(alpha = 0.12f) else Color.Transparent,
                    RoundedCornerShape(8.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 24dp box keeps labels lined up whether it holds a number or a checkbox.
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (isPinned) {
                    // Converts to 1-based, so pinnedIdx 0 shows "1" and pinnedIdx 2 shows "3".
                    Text(
                        text = "${pinnedIdx + 1}",
                        color = Color(0xFF7C6AF7),
                        style = ZenvariaTypography.caption.copy(fontWeight = FontWeight.Bold),
                    )
                } else {
                    // With checked fixed to false and a null callback, this checkbox takes no
                    // input and only marks an unpinned row.
                    Checkbox(
                        checked = false,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(
                            uncheckedColor = textSecondary.copy(alpha = 0.4f),
                        ),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                text = label,
                color = if (isPinned || isFocused) textPrimary else textSecondary,
                style = ZenvariaTypography.body,
            )
        }
    }
}
