package com.zenvaria.tv.ui.screens.profile

import android.text.Editable
import android.text.TextWatcher

// Reports the edited name text, or an empty string when there is none.
class ProfileNameWatcher(val onNameChange: Function1<String?, Unit>) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes "", so onNameChange never receives null even though its type
        // allows it.
        val text = s?.toString() ?: ""
        onNameChange(text)
    }

    /**
     * Left empty; only the finished text is reported, in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
