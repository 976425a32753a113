/*
 * Builds the complete visual token set for the skin: one data class groups six token families, and
 * its companion's defaults() fills every family with fixed values. Callers get one immutable
 * bundle from defaults() and read colors, spacing, radii, text styles, motion and focus settings
 * from it. Because the holder is a data class, a variant skin can be derived with copy() by
 * replacing one family and keeping the rest. The only value shared between families is one easing
 * curve, which motion and focus both use.
 */
package com.zenvaria.tv.ui.skin

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvaria.tv.ui.theme.interFontFamily

/**
 * Each property holds one token family; equals, hashCode and copy() come from the data class, so
 * two bundles built from equal values compare equal.
 */
data class XadarrSkinTokens(
    val colors: XadarrColorTokens,
    val spacing: XadarrSpacingTokens,
    val radius: XadarrRadiusTokens,
    val typography: XadarrTypographyTokens,
    val motion: XadarrMotionTokens,
    val focus: XadarrFocusTokens
) {
    companion object {
        /**
         * Constructs a new bundle on every call instead of caching one, so repeated calls return
         * distinct objects that are still equal under data-class equality.
         */
        fun defaults(): XadarrSkinTokens {
            // Shared ease-out curve for motion and focus animations
            val easeOut: Easing = CubicBezierEasing(0f, 0f, 0.2f, 1f)
            // Colors, radii, motion and focus values are passed by position, so their meaning
            // follows the parameter order of those constructors. Swapping two entries of the same
            // type, such as two Colors or the Ints 120 and 150, still compiles and silently
            // reassigns them. Spacing and typography use named arguments and so are not affected
            // by reordering. Every text style uses interFontFamily with a lineHeight above its
            // fontSize; for example, heroTitle sets 50sp text on 56sp lines with -0.5sp letter
            // spacing.
            return XadarrSkinTokens(
                colors = XadarrColorTokens(
                    Color(0xFF000000),
                    Color(0xFF0D0D0D),
                    Color(0xFF1A1A1A),
                    Color(0xFFEDEDED),
                    Color(0xB3EDEDED),
                    Color(0xFFEDEDED),
                    Color(0xFFFFFFFF),
                    Color(0xFFFFFFFF),
                    Color(0xFFFFFFFF),
                    Color(0xFF00D9B5),
                    Color(0xFF4CAF50),
                    Color(0xFF757575)
                ),
                spacing = XadarrSpacingTokens(
                    x1 = 4.dp,
                    x2 = 8.dp,
                    x3 = 12.dp,
                    x4 = 16.dp,
                    x6 = 24.dp,
                    x8 = 32.dp,
                    x12 = 48.dp,
                    x16 = 64.dp
                ),
                radius = XadarrRadiusTokens(
                    8.dp,
                    12.dp,
                    16.dp
                ),
                typography = XadarrTypographyTokens(
                    heroTitle = TextStyle(
                        fontSize = 50.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = interFontFamily,
                        letterSpacing = (-0.5).sp,
                        lineHeight = 56.sp,
                    ),
                    sectionTitle = TextStyle(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = interFontFamily,
                        letterSpacing = 0.4.sp,
                        lineHeight = 26.sp,
                    ),
                    cardTitle = TextStyle(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = interFontFamily,
                        letterSpacing = 0.sp,
                        lineHeight = 20.sp,
                    ),
                    body = TextStyle(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = interFontFamily,
                        letterSpacing = 0.sp,
                        lineHeight = 20.sp,
                    ),
                    caption = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = interFontFamily,
                        letterSpacing = 0.3.sp,
                        lineHeight = 14.sp,
                    ),
                    badge = TextStyle(
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = interFontFamily,
                        letterSpacing = 0.4.sp,
                        lineHeight = 12.sp,
                    ),
                    button = TextStyle(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = interFontFamily,
                        letterSpacing = 0.4.sp,
                        lineHeight = 20.sp,
                    ),
                ),
                motion = XadarrMotionTokens(
                    120,
                    easeOut,
                    150,
                    200
                ),
                focus = XadarrFocusTokens(
                    1.05f,
                    0.97f,
                    120,
                    easeOut,
                    3.dp,
                    0.dp,
                    0f,
                    8.dp
                )
            )
        }
    }
}
