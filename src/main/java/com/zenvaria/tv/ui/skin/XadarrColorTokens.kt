package com.zenvaria.tv.ui.skin

import androidx.compose.ui.graphics.Color

/**
 * Skin colours, passed by position in XadarrSkinTokens.defaults(). background, icon and
 * disabled are not read anywhere yet.
 */
data class XadarrColorTokens(
    val background: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val icon: Color,
    val focusOutline: Color,
    val focusGradientStart: Color,
    val focusGradientEnd: Color,
    val accent: Color,
    val watchedGreen: Color,
    val disabled: Color
)
