package com.zenvaria.tv.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Leading grid cell for avatar 0.
internal class ProfileDialogAvatarItemAlt(private val selectedAvatarId: Int, private val onAvatarSelected: Function1<Int?, Unit>) {
    @Composable
    operator fun invoke(p0: LazyItemScope) {
        // Avatar 0 is hard-wired here, apart from ids.
        val selected = selectedAvatarId == 0
        // Rebuilt only when onAvatarSelected changes, which keeps the cell from calling an
        // outdated callback.
        val onClick = remember(onAvatarSelected) { { onAvatarSelected(0) } }
        com.zenvaria.tv.ui.screens.profile.AvatarGridItem(0, selected, onClick, true)
    }
}
