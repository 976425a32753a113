package com.zenvaria.tv.ui.skin

import androidx.compose.animation.core.Easing

/**
 * Animation durations in milliseconds and the shared easing; defaults() sets 120, easeOut, 150
 * and 200.
 */
data class XadarrMotionTokens(
    val durationFastMs: Int,
    val easing: Easing,
    val durationMediumMs: Int,
    val durationSlowMs: Int
)
