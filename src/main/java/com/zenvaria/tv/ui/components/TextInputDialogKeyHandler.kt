/*
 * Turns key-down events in a text input dialog into focus and keyboard moves over one text field
 * and two buttons. focusedButton is the shared position: -1 is the text field, 0 the cancel button
 * and 1 the confirm button. Up and Down switch between the field and the buttons, opening or
 * closing the keyboard. Left and Right step between buttons, and Enter acts on the current
 * position.
 */
package com.zenvaria.tv.ui.components

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles keyboard integration and button navigation
 */
internal class TextInputDialogKeyHandler(
    private val onCancel: () -> Unit,
    private val inputFocusRequester: FocusRequester,
    private val onConfirm: (String) -> Unit,
    private val context: Context,
    private val editTextRef: MutableState<EditText?>,
    private val focusedButton: MutableIntState,
    private val inputText: MutableState<String>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up returns false, so each press acts only once, on its down event.
        if (event.type != KeyEventType.KeyDown) return false

        when (event.key) {
            Key.Back, Key.Escape -> {
                hideKeyboard(context, editTextRef)
                onCancel()
                return true
            }

            Key.DirectionDown -> {
                // Down only leaves the field; on a button it still consumes the event without
                // moving.
                if (focusedButton.intValue == -1) {
                    focusedButton.intValue = 0
                    hideKeyboard(context, editTextRef)
                }
                return true
            }

            Key.DirectionUp -> {
                // Going back to the field requests focus on the input again, so typing reaches the
                // EditText.
                if (focusedButton.intValue >= 0) {
                    focusedButton.intValue = -1
                    inputFocusRequester.requestFocus()
                    showKeyboard(context, editTextRef)
                }
                return true
            }

            Key.DirectionLeft -> {
                // Clamped at 0, so 1 becomes 0 and then 0 stays 0; from the field (-1) Left does
                // nothing.
                if (focusedButton.intValue > 0) {
                    focusedButton.intValue = focusedButton.intValue - 1
                }
                return true
            }

            Key.DirectionRight -> {
                val currentFocused = focusedButton.intValue
                // Only 0 moves right, to 1; -1 and 1 stay where they are.
                if (currentFocused >= 0 && currentFocused < 1) { // 2 buttons, 0-1
                    focusedButton.intValue = focusedButton.intValue + 1
                }
                return true
            }

            Key.Enter, Key.DirectionCenter -> {
                // Enter on the field (-1) reopens the keyboard instead of confirming.
                when (focusedButton.intValue) {
                    0 -> {
                        // The keyboard is hidden before each callback, so it does not stay open
                        // after the dialog acts.
                        hideKeyboard(context, editTextRef)
                        onCancel()
                    }

                    1 -> {
                        hideKeyboard(context, editTextRef)
                        onConfirm(inputText.value)
                    }

                    else -> {
                        showKeyboard(context, editTextRef)
                    }
                }
                return true
            }
        }
        // Other keys return false, so other handlers still receive them.
        return false
    }
}

/** Closes the system keyboard of the dialog's text field. */
internal fun hideKeyboard(context: Context, editTextRef: MutableState<EditText?>) {
    // Both helpers do nothing until the EditText reference is set.
    val editText = editTextRef.value ?: return
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
}

/** Focuses the dialog's text field and opens the system keyboard on it. */
internal fun showKeyboard(context: Context, editTextRef: MutableState<EditText?>) {
    val editText = editTextRef.value ?: return
    editText.requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}
