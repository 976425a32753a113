/*
 * Draws a focusable "Advanced" row that sits after the rule entries of a lazy list and shares
 * focus state with them. Rule rows use slots 0 to size-1 of focusedIndex, and this row claims slot
 * rules.size. It highlights itself when that slot is current and writes that slot when it gains
 * focus.
 */
package com.zenvaria.tv.ui.screens.episeerr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.repository.EpiseerrRule
import com.zenvaria.tv.ui.skin.resolveFocusBorderColor

/**
 * Holds state holders rather than plain values, so reads in invoke and in the focus callback
 * always see their current contents.
 */
internal class AdvancedItemContent(
    private val bgElevated: Color,
    private val textSecondary: Color,
    private val focusedIndex: MutableIntState,
    private val rules: MutableState<List<EpiseerrRule>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With three rules, the rule slots are 0 to 2 and this row counts as focused when the
        // index is 3.
        val isFocused = focusedIndex.intValue == rules.value.size
        // Clipping comes before the background so the fill follows the rounded corners. The last
        // padding in the chain is applied inside the border.
        val focusModifier = (Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp)))
            .background(if (isFocused) Color.White.copy(alpha = 0.12f) else bgElevated)
            .then(
                if (isFocused) {
                    Modifier.border(2.dp, resolveFocusBorderColor(textSecondary), RoundedCornerShape(10.dp))
                } else {
                    Modifier
                }
            )
            .focusable()
            // The advanced entry sits right after the last rule
            .onFocusChanged(remember {
                { focusState: FocusState ->
                    if (focusState.hasFocus) {
                        // The remembered callback reads rules.value when focus arrives, so the
                        // slot it writes follows the current rule count.
                        focusedIndex.intValue = rules.value.size
                    }
                }
            })
            .padding(horizontal = 20.dp, vertical = 14.dp)
        Row(
            modifier = focusModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative because the text beside it labels the row.
            Icon(
                imageVector = Icons.Default.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textSecondary
            )
            Spacer(Modifier.width(10.dp))
            Text(text = "Advanced (open web UI)", color = textSecondary, fontSize = 14.sp)
        }
    }
}
