/*
 * Renders the fixed avatar-0 cell: it is selected when selectedAvatarId is 0, and a click reports
 * 0.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Leading grid cell for avatar 0.
internal class ProfileDialogAvatarItem(private val selectedAvatarId: Int, private val onAvatarSelected: Function1<Int?, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val selected = selectedAvatarId == 0
        val onClick = remember(onAvatarSelected) { { onAvatarSelected(0) } }
        // Passes true as a fourth argument, which the cells from ProfileDialogAvatarGrid omit.
        AvatarGridItem(0, selected, onClick, true)
    }
}
