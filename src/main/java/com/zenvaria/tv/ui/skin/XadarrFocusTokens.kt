package com.zenvaria.tv.ui.skin

import androidx.compose.animation.core.Easing
import androidx.compose.ui.unit.Dp

/**
 * Focus highlight values; defaults() sets 1.05f, 0.97f, 120 ms, easeOut, 3.dp, 0.dp, 0f and 8.dp.
 * A glowWidth of 0.dp or a glowAlpha of 0f turns the glow off.
 */
data class XadarrFocusTokens(
    val scaleFocused: Float,
    val scalePressed: Float,
    val durationMs: Int,
    val easing: Easing,
    val outlineWidth: Dp,
    val glowWidth: Dp,
    val glowAlpha: Float,
    val cornerRadius: Dp
)
