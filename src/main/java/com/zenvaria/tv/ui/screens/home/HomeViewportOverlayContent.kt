/*
 * Wraps HomeViewportRailFocusOverlay in a lambda run inside an AnimatedVisibility scope. It passes
 * the focused category, which may be null, its poster-mode flag and the start padding through
 * unchanged.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.zenvaria.tv.data.model.Category

internal fun homeViewportOverlayContent(
    focusedCategory: Category?,
    focusedRowUsePosterCards: Boolean,
    contentStartPadding: Dp,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    HomeViewportRailFocusOverlay(
        focusedCategory = focusedCategory,
        focusedRowUsePosterCards = focusedRowUsePosterCards,
        contentStartPadding = contentStartPadding,
    )
}
