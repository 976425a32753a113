package com.zenvaria.tv.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Grid cell for the avatar id at position col.
internal class ProfileDialogAvatarGridAlt(private val ids: List<Int>, private val selectedAvatarId: Int, private val onAvatarSelected: Function1<Int?, Unit>) {
    @Composable
    operator fun invoke(p0: LazyItemScope, col: Int) {
        // Throws IndexOutOfBoundsException when col falls outside ids.
        val id = ids[col]
        val selected = selectedAvatarId == id
        // Keying on id keeps a recycled cell from selecting the id it showed before.
        val onClick = remember(onAvatarSelected, id) { { onAvatarSelected(id) } }
        com.zenvaria.tv.ui.screens.profile.AvatarGridItem(id, selected, onClick)
    }
}
