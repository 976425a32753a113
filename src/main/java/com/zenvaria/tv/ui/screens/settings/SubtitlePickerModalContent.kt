/*
 * Draws the subtitle picker panel: a title, a scrollable list of options and a hint line. The
 * panel handles D-pad keys itself, so the highlighted row depends only on safeIndex, which the
 * caller owns. Up and Down only propose a new index through onFocusChange, and Enter-style keys
 * pass the option at safeIndex to onSelect. Clicking or tapping a row calls onSelect directly,
 * whatever safeIndex is. Key handling works only while the panel or one of its children has focus,
 * which the caller can give it through focusRequester.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.focus.xadarrDpadFocusGroup
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary
import com.zenvaria.tv.util.LocalDeviceType

/** Panel shown inside the modal scrim of the subtitle picker. */
@Composable
internal fun BoxScope.SubtitlePickerModalContent(
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
    safeIndex: Int,
    onFocusChange: (Int) -> Unit,
    options: List<String>,
    onSelect: (String) -> Unit,
    title: String,
    listState: LazyListState,
    selected: String
) {
    // Touch devices get 92% of the available width, capped at 520 dp, so on a 400 dp wide screen
    // the panel is 368 dp. Other devices get a fixed 520 dp.
    val panelWidthMod = if (LocalDeviceType.current.isTouchDevice())
        Modifier.fillMaxWidth(0.92f).widthIn(max = 520.dp)
    else Modifier.width(520.dp)
    Column(
        modifier = Modifier
            .then(panelWidthMod)
            .background(backgroundElevated, RoundedCornerShape(16.dp))
            .padding(if (LocalDeviceType.current.isTouchDevice()) 20.dp else 28.dp)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events reach this point. Each handled key returns true even when
                // nothing changes, so a press at the first or last row is still consumed rather
                // than passed on.
                when (event.key) {
                    // Back and Escape close the picker through onDismiss.
                    Key.Back, Key.Escape -> {
                        onDismiss()
                        true
                    }
                    Key.DirectionUp -> {
                        // At index 0, Up is swallowed and does nothing.
                        if (safeIndex > 0) onFocusChange(safeIndex - 1)
                        true
                    }
                    Key.DirectionDown -> {
                        // With an empty list, lastIndex is -1, so Down never moves. With three
                        // options it stops at index 2.
                        if (safeIndex < options.lastIndex) onFocusChange(safeIndex + 1)
                        true
                    }
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        // getOrNull makes an out-of-range safeIndex, such as one with an empty
                        // list, select nothing instead of throwing.
                        options.getOrNull(safeIndex)?.let(onSelect)
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            style = ZenvariaTypography.sectionTitle,
            color = textPrimary
        )
        Spacer(Modifier.height(16.dp))
        // The list stops growing at 360 dp and scrolls past that. It uses the caller's listState,
        // so the caller can scroll it to keep safeIndex visible.
        LazyColumn(
            state = listState,
            modifier = Modifier.heightIn(max = 360.dp).xadarrDpadFocusGroup()
        ) {
            // The row index is compared with safeIndex, while the option text is compared with
            // selected, so two rows can be highlighted at once.
            itemsIndexed(options) { index, option ->
                // The focused row and the current choice are drawn in the primary colour
                val highlighted = index == safeIndex || option == selected
                Text(
                    text = option,
                    color = if (highlighted) textPrimary else textSecondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(option) }
                        .padding(vertical = 8.dp)
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The hint names Enter, but DirectionCenter and NumPadEnter also select.
        Text(
            text = "Press Enter to select",
            style = ZenvariaTypography.caption,
            color = textSecondary.copy(alpha = 0.6f),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
