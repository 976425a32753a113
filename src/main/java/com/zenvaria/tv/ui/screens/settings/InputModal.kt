package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.textSecondary

/** One text field of the input modal; the caller owns the value. */
internal class InputField(
    val label: String,
    val value: String,
    val onValueChange: (String) -> Unit,
    val placeholder: String = "",
)

@Composable
internal fun InputFieldPlaceholder(field: InputField) {
    Text(text = field.placeholder, style = ZenvariaTypography.body, color = textSecondary.copy(alpha = 0.5f))
}

/**
 * D-pad handling of the input modal. Indices: the fields, then paste, cancel and confirm. Keys on
 * a field other than Up/Down/Back pass on to the text field.
 */
internal class InputModalKeyHandler(
    private val onDismiss: () -> Unit,
    private val totalItems: Int,
    private val fields: List<InputField>,
    private val clipboardManager: ClipboardManager,
    private val onConfirm: () -> Unit,
    private val focusedIndex: MutableIntState,
) : (KeyEvent) -> Boolean {
    /** The field that paste fills: the one last focused. */
    private var lastFieldIndex = 0

    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val index = focusedIndex.intValue
        val paste = fields.size
        val cancel = fields.size + 1
        val confirm = fields.size + 2
        return when (event.key) {
            Key.Back, Key.Escape -> {
                onDismiss()
                true
            }
            Key.DirectionDown -> {
                // From paste, Down goes to cancel; cancel and confirm share the last row.
                if (index < confirm - 1 && index != cancel) focusedIndex.intValue = index + 1
                if (focusedIndex.intValue < fields.size) lastFieldIndex = focusedIndex.intValue
                true
            }
            Key.DirectionUp -> {
                focusedIndex.intValue = when {
                    index == confirm -> paste
                    index > 0 -> index - 1
                    else -> 0
                }
                if (focusedIndex.intValue < fields.size) lastFieldIndex = focusedIndex.intValue
                true
            }
            Key.DirectionLeft -> if (index == confirm) { focusedIndex.intValue = cancel; true } else index >= paste
            Key.DirectionRight -> if (index == cancel) { focusedIndex.intValue = confirm; true } else index >= paste
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> when (index) {
                paste -> {
                    val text = clipboardManager.getText()?.text
                    if (!text.isNullOrEmpty()) fields.getOrNull(lastFieldIndex)?.onValueChange?.invoke(text.trim())
                    true
                }
                cancel -> { onDismiss(); true }
                confirm -> { onConfirm(); true }
                else -> index >= totalItems
            }
            else -> false
        }
    }
}

/**
 * The settings text-input dialog: a scrim over the screen with [InputModalScrimContent]. Focus
 * stays in the text field of the current (or last) field index, so the modal's preview handler
 * receives the D-pad keys.
 */
@Composable
internal fun SettingsInputDialog(
    title: String,
    fields: List<InputField>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val focusedIndex = remember { mutableIntStateOf(0) }
    val requesters = remember(fields.size) { List(fields.size) { FocusRequester() } }
    val clipboardManager = LocalClipboardManager.current
    LaunchedEffect(focusedIndex.intValue) {
        requesters.getOrNull(focusedIndex.intValue)?.let { runCatching { focusAfterDelay(it) } }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).testTag("settings_input_dialog"),
        contentAlignment = Alignment.Center,
    ) {
        InputModalScrimContent(
            onDismiss = onDismiss,
            totalItems = fields.size + 3,
            fields = fields,
            clipboardManager = clipboardManager,
            onConfirm = onConfirm,
            focusedIndex = focusedIndex,
            title = title,
            fieldFocusRequesters = requesters,
        ).Content()
    }
}
