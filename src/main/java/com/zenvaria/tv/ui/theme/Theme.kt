package com.zenvaria.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.zenvaria.tv.ui.skin.LocalFocusBorderColorOverride

/**
 * Theme-dependent colours, read as XadarrTheme.colors.x inside composition.
 */
@Immutable
data class XadarrThemeColors(
    val backgroundDark: Color
)

private val MidnightColors = XadarrThemeColors(
    backgroundDark = Color(0xFF0D0D0D)
)

val LocalXadarrThemeColors = staticCompositionLocalOf { MidnightColors }

object XadarrTheme {
    val colors: XadarrThemeColors
        @Composable
        @ReadOnlyComposable
        get() = LocalXadarrThemeColors.current
}

/**
 * Palette for a stored theme name. "Midnight" is the default (ThemeCollector falls back to it) and
 * the only palette defined, so any other name also gets Midnight. With oledBlackBackground the
 * background is pure black.
 */
fun xadarrThemeColors(themeName: String, oledBlackBackground: Boolean): XadarrThemeColors {
    val palette = when (themeName) {
        "Midnight" -> MidnightColors
        else -> MidnightColors
    }
    return if (oledBlackBackground) palette.copy(backgroundDark = Color.Black) else palette
}

/**
 * Parses a stored focus border colour ("#RRGGBB" or "#AARRGGBB", the '#' optional). Null, blank
 * or unparseable values give null, which means "no override".
 */
fun parseFocusBorderColor(value: String?): Color? {
    val hex = value?.trim()?.removePrefix("#") ?: return null
    val argb = hex.toLongOrNull(16) ?: return null
    return when (hex.length) {
        6 -> Color(0xFF000000L or argb)
        8 -> Color(argb)
        else -> null
    }
}

/**
 * Root theme. themeName, oledBlackBackground and focusBorderColor are the stored values of
 * THEME_KEY, OLED_BLACK_BACKGROUND_KEY and FOCUS_BORDER_COLOR_KEY. A parseable focus border colour
 * is provided as LocalFocusBorderColorOverride, which replaces the skin's focus outline colour.
 */
@Composable
fun XadarrTheme(
    themeName: String = "Midnight",
    oledBlackBackground: Boolean = false,
    focusBorderColor: String? = null,
    content: @Composable () -> Unit
) {
    val colors = remember(themeName, oledBlackBackground) {
        xadarrThemeColors(themeName, oledBlackBackground)
    }
    val focusOverride = remember(focusBorderColor) { parseFocusBorderColor(focusBorderColor) }
    val colorScheme = remember(colors) {
        darkColorScheme(
            primary = pink,
            onPrimary = textPrimary,
            background = colors.backgroundDark,
            onBackground = textPrimary,
            surface = backgroundElevated,
            onSurface = textPrimary,
            onSurfaceVariant = textSecondary
        )
    }
    CompositionLocalProvider(
        LocalXadarrThemeColors provides colors,
        LocalFocusBorderColorOverride provides focusOverride
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
