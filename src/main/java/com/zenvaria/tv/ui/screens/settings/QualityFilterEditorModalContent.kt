/*
 * Shows a modal editor with a device-name field, a regex-pattern field and Cancel/Save chips, and
 * drives it from the D-pad by reading key events on the container before its children get them.
 * The caller owns the shared MutableIntState, which holds a logical focus index. Arrow keys change
 * that index and move real focus into the two text fields through their FocusRequesters. Focus
 * callbacks on the fields write the index back when a field gains focus some other way. The chips
 * never take real focus: they draw their highlight from the index, and Enter acts on whichever
 * chip it names.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.util.LocalDeviceType

@Composable
internal fun BoxScope.QualityFilterEditorModalContent(
    modalFocusRequester: FocusRequester,
    onDismiss: () -> Unit,
    regexPattern: String,
    onSave: () -> Unit,
    totalItems: Int,
    deviceNameRequester: FocusRequester,
    regexPatternRequester: FocusRequester,
    focusedIndexState: MutableIntState,
    title: String,
    deviceName: String,
    onDeviceNameChange: (String) -> Unit,
    onRegexPatternChange: (String) -> Unit
) {
    // On touch devices the panel takes 92% of the width with 20dp padding instead of the full
    // width with 24dp, still capped at 760dp.
    val isTouch = LocalDeviceType.current.isTouchDevice()
    // D-pad navigation: 0 = device name, 1 = regex pattern, 2 = Cancel, 3 = Save
    val handlePreviewKey = remember(onDismiss, regexPattern, onSave) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                // Only KeyDown acts, so each press is handled once; key-up and other events return
                // false and pass on unchanged.
                false
            } else {
                // The handler is remembered with onDismiss, regexPattern and onSave as keys, so
                // Enter on Save always checks the current pattern text. totalItems and the
                // requesters are captured from the composition that last rebuilt the lambda.
                when (event.key) {
                    // Back is consumed here, so it closes only this modal and is not handled again
                    // further up.
                    Key.Back, Key.Escape -> {
                        onDismiss()
                        true
                    }
                    Key.DirectionDown -> {
                        // The index is clamped to totalItems - 1; with 4 items, Down on Save stays
                        // at 3. Only reaching index 1 requests focus. Moving to 2 or 3 changes
                        // just the index, so the chip highlight comes from the index alone.
                        val next = minOf(focusedIndexState.intValue + 1, totalItems - 1)
                        focusedIndexState.intValue = next
                        if (next == 1) {
                            regexPatternRequester.requestFocus()
                        }
                        true
                    }
                    Key.DirectionUp -> {
                        // Up from Save lands on Cancel (3 → 2), not on the regex field. From 2 it
                        // goes to 1 and focuses the regex field, and it clamps at 0.
                        val next = maxOf(focusedIndexState.intValue - 1, 0)
                        focusedIndexState.intValue = next
                        when (next) {
                            0 -> deviceNameRequester.requestFocus()
                            1 -> regexPatternRequester.requestFocus()
                        }
                        true
                    }
                    Key.DirectionLeft -> {
                        // Left and Right switch only between the two chips. In a text field they
                        // return false, so the field still gets the arrow key.
                        if (focusedIndexState.intValue == 3) {
                            focusedIndexState.intValue = 2
                            true
                        } else {
                            false
                        }
                    }
                    Key.DirectionRight -> {
                        if (focusedIndexState.intValue == 2) {
                            focusedIndexState.intValue = 3
                            true
                        } else {
                            false
                        }
                    }
                    Key.Enter, Key.DirectionCenter -> {
                        // Indices 0 and 1 fall to the else branch and return false, so Enter
                        // reaches the focused text field.
                        when (focusedIndexState.intValue) {
                            2 -> {
                                onDismiss()
                                true
                            }
                            3 -> {
                                // Enter on Save is consumed even when the pattern is blank, so a
                                // blank pattern does nothing rather than passing the key on. This
                                // matches the chip's enabled check.
                                if (regexPattern.trim().isNotBlank()) {
                                    onSave()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
        }
    }
    // The background comes before the padding, so the padding sits inside the rounded panel.
    // focusable with modalFocusRequester lets the column itself hold focus, so onPreviewKeyEvent
    // still gets keys when neither field is focused.
    Column(
        modifier = Modifier
            .fillMaxWidth((if (isTouch) 0.92f else 1.0f))
            .widthIn(max = 760.dp)
            .background(
                color = backgroundElevated,
                shape = RoundedCornerShape(16.dp)
            )
            .padding(if (isTouch) 20.dp else 24.dp)
            .focusRequester(modalFocusRequester)
            .focusable()
            .onPreviewKeyEvent(handlePreviewKey)
    ) {
        Text(
            text = title,
            color = textPrimary,
            style = ZenvariaTypography.sectionTitle
        )
        Spacer(modifier = Modifier.height(12.dp))
        val deviceNameModifier = Modifier
            .fillMaxWidth()
            .focusRequester(deviceNameRequester)
            .onFocusChanged { focusState ->
                if (focusState.hasFocus) {
                    // This keeps the index in step when the field is focused by touch or by a
                    // requester, so the D-pad continues from the right place.
                    focusedIndexState.intValue = 0
                }
            }
        TextField(
            value = deviceName,
            onValueChange = onDeviceNameChange,
            modifier = deviceNameModifier,
            label = { Text("Device name") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(12.dp))
        val regexPatternModifier = Modifier
            .fillMaxWidth()
            .focusRequester(regexPatternRequester)
            .onFocusChanged { focusState ->
                if (focusState.hasFocus) {
                    focusedIndexState.intValue = 1
                }
            }
        // This field is multi-line with at least three visible lines.
        TextField(
            value = regexPattern,
            onValueChange = onRegexPatternChange,
            modifier = regexPatternModifier,
            label = { Text("Regex pattern") },
            singleLine = false,
            minLines = 3
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // isFocused is driven only by the shared index; onClick covers touch and direct
            // activation.
            SettingsChip(
                label = "Cancel",
                enabled = true,
                onClick = onDismiss,
                isFocused = focusedIndexState.intValue == 2,
                modifier = Modifier.weight(1.0f)
            )
            SettingsChip(
                label = "Save",
                enabled = regexPattern.trim().isNotBlank(),
                onClick = onSave,
                isFocused = focusedIndexState.intValue == 3,
                modifier = Modifier.weight(1.0f)
            )
        }
    }
}
