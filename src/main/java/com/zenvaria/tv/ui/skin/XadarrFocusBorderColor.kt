package com.zenvaria.tv.ui.skin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The user's focus border colour, or null when none is set. XadarrTheme provides it from the
 * stored setting; a non-null value replaces focus outline colours.
 */
val LocalFocusBorderColorOverride = compositionLocalOf<Color?> { null }

/**
 * The focus border colour to draw: the user's override when one is set, else [default].
 */
@Composable
@ReadOnlyComposable
fun resolveFocusBorderColor(default: Color): Color =
    LocalFocusBorderColorOverride.current ?: default
