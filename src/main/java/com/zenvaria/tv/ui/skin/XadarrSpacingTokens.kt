/*
 * Spacing scale; in defaults each xN equals N × 4dp, e.g. x6 = 24dp.
 */
package com.zenvaria.tv.ui.skin

import androidx.compose.ui.unit.Dp

data class XadarrSpacingTokens(
    val x1: Dp,
    val x2: Dp,
    val x3: Dp,
    val x4: Dp,
    val x6: Dp,
    val x8: Dp,
    val x12: Dp,
    val x16: Dp
)
