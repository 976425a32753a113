package com.zenvaria.tv.ui.screens.settings

import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.components.InputTextWatcher
import com.zenvaria.tv.ui.components.TextInputDialogKeyHandler
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.ui.theme.textPrimary

/**
 * The user-agent dialog: a system text field, then Cancel and Save. The card holds focus and takes
 * the D-pad: from the field (-1; Enter opens the keyboard on it) down to the buttons (0 Cancel,
 * 1 Save). A tap outside the card dismisses.
 */
@Composable
internal fun UserAgentDialog(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val value = remember { mutableStateOf(current) }
    val editTextRef = remember { mutableStateOf<EditText?>(null) }
    val focusedButton = remember { mutableIntStateOf(-1) }
    val inputFocusRequester = remember { FocusRequester() }
    val keyHandler = remember(onSave, onDismiss) {
        TextInputDialogKeyHandler(onDismiss, inputFocusRequester, onSave, context, editTextRef, focusedButton, value)
    }
    LaunchedEffect(Unit, block = UserAgentDialogFocusDelay(inputFocusRequester))
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).pointerInput(Unit, UserAgentDialogTapDismiss(onDismiss))
            .testTag("user_agent_dialog"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(620.dp).background(backgroundElevated, RoundedCornerShape(18.dp)).pointerInput(Unit) { detectTapGestures { } }
                .focusRequester(inputFocusRequester).focusable().onPreviewKeyEvent { keyHandler(it) }.padding(28.dp),
        ) {
            Text("User Agent", color = textPrimary, style = ZenvariaTypography.sectionTitle)
            Spacer(Modifier.height(16.dp))
            AndroidView(
                factory = { ctx ->
                    EditText(ctx).apply {
                        setText(value.value)
                        setSingleLine()
                        addTextChangedListener(InputTextWatcher(value))
                        editTextRef.value = this
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("user_agent_input"),
            )
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DialogButton("Cancel", focusedButton.intValue == 0, Modifier.pointerInput(Unit, UserAgentDialogTapDismiss(onDismiss)))
                DialogButton("Save", focusedButton.intValue == 1, Modifier.pointerInput(Unit, UserAgentDialogTapSave(onSave, value)))
            }
        }
    }
}

@Composable
private fun DialogButton(text: String, highlighted: Boolean, modifier: Modifier) {
    Text(
        text,
        color = textPrimary,
        style = ZenvariaTypography.body,
        modifier = modifier.background(if (highlighted) pink else Color.White.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp).testTag("user_agent_$text"),
    )
}
