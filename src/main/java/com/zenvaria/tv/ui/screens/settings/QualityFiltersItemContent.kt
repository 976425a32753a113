/*
 * Draws one row of a lazy list of quality filter configs, with the device name and regex pattern
 * on the left and toggle, edit and delete chips on the right. Which chip looks focused is not
 * taken from Compose focus. It is worked out from three state holders shared with the caller: a
 * footer-focus flag, the selected row index and the selected action index. Reading those values
 * during composition makes the row recompose when any of them changes. Chip clicks go through
 * small action objects that wrap the caller's callback together with this row's filter.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.QualityFilterConfig
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.TextPrimary
import com.zenvaria.tv.ui.theme.TextSecondary

/**
 * Holds the whole list and the callbacks, so one instance can serve every row. The three state
 * holders belong to the caller and are only read here.
 */
class QualityFiltersItemContent(
    private val items: List<QualityFilterConfig>,
    private val onToggle: (String) -> Unit,
    private val onEdit: (QualityFilterConfig) -> Unit,
    private val onDelete: (String) -> Unit,
    private val isFooterFocused: MutableState<Boolean>,
    private val selectedFilterIndex: MutableIntState,
    private val selectedFilterAction: MutableIntState,
) {
    /**
     * Draws the row for items[index], then an 8dp gap below it.
     */
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in items, or this throws.
        val filter = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the text column take only the width left over after the chips, so
            // long text is cut off with an ellipsis and the chips stay in place.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = filter.deviceName.ifBlank { "Unnamed Device" },
                    style = ZenvariaTypography.body,
                    color = TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = filter.regexPattern,
                    style = ZenvariaTypography.caption,
                    color = TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Selected action within the row: 0 = toggle, 1 = edit, 2 = delete
            val toggleFocused = !isFooterFocused.value && selectedFilterIndex.intValue == index && selectedFilterAction.intValue == 0
            CatalogActionChip(
                icon = if (filter.enabled) Icons.Default.Check else Icons.Default.VisibilityOff,
                focused = toggleFocused,
                onClick = remember(onToggle, filter) { ToggleFilterAction(onToggle, filter) },
            )
            Spacer(modifier = Modifier.width(6.dp))
            val editFocused = !isFooterFocused.value && selectedFilterIndex.intValue == index && selectedFilterAction.intValue == 1
            CatalogActionChip(
                icon = Icons.Default.Edit,
                focused = editFocused,
                onClick = remember(onEdit, filter) { EditFilterAction(onEdit, filter) },
            )
            Spacer(modifier = Modifier.width(6.dp))
            val deleteFocused = !isFooterFocused.value && selectedFilterIndex.intValue == index && selectedFilterAction.intValue == 2
            // This is the only chip marked as dangerous.
            CatalogActionChip(
                icon = Icons.Default.Delete,
                focused = deleteFocused,
                isDanger = true,
                onClick = remember(onDelete, filter) { DeleteFilterAction(onDelete, filter) },
            )
        }
        // This spacer sits outside the Row, so it adds space between rows and is not part of the
        // row's background.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
