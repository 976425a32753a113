/*
 * Mirrors an EditText's text into Compose state; only afterTextChanged acts, so composables
 * reading inputText see each finished edit.
 */
package com.zenvaria.tv.ui.components

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableState

/**
 * Handles text input changes from the EditText
 */
class InputTextWatcher(
    private val inputText: MutableState<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes empty text.
        inputText.value = s?.toString() ?: ""
    }
}
