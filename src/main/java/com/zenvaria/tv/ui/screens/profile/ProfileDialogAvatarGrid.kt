/*
 * Renders one avatar cell from ids[col], marked selected when that id equals selectedAvatarId; col
 * must be a valid index into ids.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Grid cell for the avatar id at position col.
internal class ProfileDialogAvatarGrid(private val ids: List<Int>, private val selectedAvatarId: Int, private val onAvatarSelected: Function1<Int?, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, col: Int) {
        val id = ids[col]
        val selected = selectedAvatarId == id
        // Keyed on the callback and the id, so the click lambda is rebuilt only when either
        // changes, not on every recomposition.
        val onClick = remember(onAvatarSelected, id) { { onAvatarSelected(id) } }
        AvatarGridItem(id, selected, onClick)
    }
}
