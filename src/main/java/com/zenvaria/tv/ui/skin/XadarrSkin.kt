/*
 * Gives composables typed access to the six token groups of the skin provided through
 * LocalXadarrSkin. Each getter reads the local afresh, so a nested provider changes what its
 * descendants see. Because the local is static, providing a different skin recomposes the whole
 * provided subtree, not only the readers.
 */
package com.zenvaria.tv.ui.skin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The skin in effect. Without a provider it is XadarrSkinTokens.defaults().
 */
val LocalXadarrSkin = staticCompositionLocalOf { XadarrSkinTokens.defaults() }

/**
 * Reads the current skin's token groups, e.g. XadarrSkin.colors.surface or XadarrSkin.radius.md.
 */
object XadarrSkin {
    /**
     * Being composable, these getters can only be read during composition, not inside event
     * lambdas such as onClick.
     */
    val colors: XadarrColorTokens
        @Composable
        @ReadOnlyComposable
        get() = LocalXadarrSkin.current.colors

    val spacing: XadarrSpacingTokens
        @Composable
        @ReadOnlyComposable
        get() = LocalXadarrSkin.current.spacing

    val radius: XadarrRadiusTokens
        @Composable
        @ReadOnlyComposable
        get() = LocalXadarrSkin.current.radius

    val typography: XadarrTypographyTokens
        @Composable
        @ReadOnlyComposable
        get() = LocalXadarrSkin.current.typography

    val motion: XadarrMotionTokens
        @Composable
        @ReadOnlyComposable
        get() = LocalXadarrSkin.current.motion

    val focus: XadarrFocusTokens
        @Composable
        @ReadOnlyComposable
        get() = LocalXadarrSkin.current.focus
}
