package com.zenvaria.tv.ui.skin

import androidx.compose.ui.unit.Dp

/**
 * Corner radii; defaults() sets 8, 12 and 16.dp.
 */
data class XadarrRadiusTokens(
    val sm: Dp,
    val md: Dp,
    val lg: Dp
)
