/*
 * Draws a fixed-width modal panel for a D-pad TV screen. It has a title, one labelled single-line
 * text field per InputField, a paste row, and Cancel and Confirm buttons. Focus is one integer
 * kept in the shared focusedIndex state: positions 0 to fields.size-1 are the fields, fields.size
 * is the paste row, fields.size+1 is Cancel and fields.size+2 is Confirm. Every element reads that
 * integer during composition to pick its colors and borders. Key input goes to an
 * InputModalKeyHandler attached as a preview listener on the outer column, so it sees keys before
 * the text fields do.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.skin.resolveFocusBorderColor
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.ui.theme.successGreen
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary
import com.zenvaria.tv.util.tr

/**
 * Content shown inside the scrim of the legacy input modal: the input fields,
 * a paste button and the cancel / confirm actions.
 */
internal class InputModalScrimContent(
    val onDismiss: () -> Unit,
    val totalItems: Int,
    val fields: List<InputField>,
    val clipboardManager: ClipboardManager,
    val onConfirm: () -> Unit,
    val focusedIndex: MutableIntState,
    val title: String,
    val fieldFocusRequesters: List<FocusRequester>,
) {
/**
 * Because every highlight check reads focusedIndex.intValue during composition, any write to that
 * state by the key handler recomposes this panel and moves the highlight.
 */
@Composable
fun Content() {
    // The handler is cached across recompositions and rebuilt only when one of the listed keys
    // changes. focusedIndex is not a key, so a cached handler keeps the state object it was first
    // built with.
    val handleKeyEvent = remember(onDismiss, totalItems, fields, clipboardManager, onConfirm) {
        InputModalKeyHandler(
            onDismiss = onDismiss,
            totalItems = totalItems,
            fields = fields,
            clipboardManager = clipboardManager,
            onConfirm = onConfirm,
            focusedIndex = focusedIndex,
        )
    }
    // onPreviewKeyEvent runs from parent to child before the focused TextField gets the event, so
    // the handler can take D-pad and Enter keys first. Any event it reports as consumed never
    // reaches the field.
    Column(
        modifier = Modifier
            .width(550.dp)
            .background(backgroundElevated, RoundedCornerShape(16.dp))
            .padding(32.dp)
            .onPreviewKeyEvent(handleKeyEvent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = ZenvariaTypography.sectionTitle,
            color = textPrimary,
            modifier = Modifier.padding(bottom = 24.dp)
        )

        // Highlighting follows focusedIndex, not Compose's real focus. For example, with two
        // fields and focusedIndex at 1, only the second field's label turns pink and its border
        // thickens to 2dp.
        fields.forEachIndexed { index, field ->
            val isFieldFocused = focusedIndex.intValue == index
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = field.label,
                    style = ZenvariaTypography.caption,
                    color = if (isFieldFocused) pink else textSecondary,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // The field is controlled: it shows field.value and reports edits through
                // field.onValueChange, so typed text appears only if that callback updates the
                // source of field.value. fieldFocusRequesters[index] requires at least as many
                // requesters as fields, or indexing throws.
                TextField(
                    value = field.value,
                    onValueChange = field.onValueChange,
                    textStyle = ZenvariaTypography.body.copy(color = textPrimary),
                    placeholder = {
                        InputFieldPlaceholder(field)
                    },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = Color.White.copy(alpha = 0.1f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.05f),
                        cursorColor = pink,
                        focusedIndicatorColor = pink,
                        unfocusedIndicatorColor = Color.Transparent
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fieldFocusRequesters[index])
                        .border(
                            width = if (isFieldFocused) 2.dp else 1.dp,
                            color = if (isFieldFocused) resolveFocusBorderColor(pink) else Color.White.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(8.dp)
                        )
                )
            }

            // Spacers go only between fields, never after the last one. With three fields, indices
            // 0 and 1 get a 16dp gap and index 2 does not.
            if (index < fields.size - 1) {
                Spacer(modifier = Modifier.height(16.dp))
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Paste button (index = fields.size)
        val pasteFocused = focusedIndex.intValue == fields.size
        // The paste row's focus border goes through resolveFocusBorderColor. The Cancel button
        // below uses pink directly.
        val pasteBorderColor = resolveFocusBorderColor(pink)
        // The row has no click or focus modifier of its own. It looks selected only when
        // focusedIndex equals fields.size, and any action on it is left to the key handler. Its
        // border width drops to 0dp when unfocused.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color.White.copy(alpha = if (pasteFocused) 0.15f else 0.08f),
                    RoundedCornerShape(8.dp)
                )
                .border(
                    width = if (pasteFocused) 2.dp else 0.dp,
                    color = if (pasteFocused) pasteBorderColor else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.ContentPaste,
                contentDescription = "Paste",
                modifier = Modifier.size(20.dp),
                tint = if (pasteFocused) pink else textSecondary
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Paste from Clipboard",
                style = ZenvariaTypography.button,
                color = if (pasteFocused) pink else textSecondary
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Action buttons (indices fields.size+1, fields.size+2)
        val cancelFocused = focusedIndex.intValue == fields.size + 1
        // The highest index is fields.size+2. With two fields, Cancel is 3 and Confirm is 4.
        val confirmFocused = focusedIndex.intValue == fields.size + 2
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both boxes splits the row's width equally after the 16dp gap between
            // them.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        Color.White.copy(alpha = if (cancelFocused) 0.2f else 0.1f),
                        RoundedCornerShape(8.dp)
                    )
                    .border(
                        width = if (cancelFocused) 2.dp else 0.dp,
                        color = if (cancelFocused) pink else Color.Transparent,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(tr("Cancel"), style = ZenvariaTypography.button, color = if (cancelFocused) textPrimary else textSecondary)
            }
            // Unfocused, Confirm keeps a 60% pink background. Focused, it turns solid successGreen
            // with a half-transparent green border, and its label stays white in both states.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (confirmFocused) successGreen else pink.copy(alpha = 0.6f),
                        RoundedCornerShape(8.dp)
                    )
                    .border(
                        width = if (confirmFocused) 2.dp else 0.dp,
                        color = if (confirmFocused) successGreen.copy(alpha = 0.5f) else Color.Transparent,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(tr("Confirm"), style = ZenvariaTypography.button, color = Color.White)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // This hint is a fixed literal and is not passed through tr, unlike the Cancel and Confirm
        // labels.
        Text(
            text = "Press Enter to select • Navigate with D-pad",
            style = ZenvariaTypography.caption,
            color = textSecondary.copy(alpha = 0.5f),
        )
    }
}
}
