package com.zenvaria.tv.ui.theme

import androidx.compose.ui.graphics.Color

// Fixed colours of the default "Midnight" palette, read directly by screens that are not
// skin-aware. The capitalised aliases live in ColorAliases.kt: textPrimary and TextPrimary would
// otherwise get the same JVM getter name in one file class.
val textPrimary = Color(0xFFEDEDED)
val textSecondary = Color(0xFFB3B3B3)
val backgroundElevated = Color(0xFF1A1A1A)
val pink = Color(0xFFE91E63)
val successGreen = Color(0xFF4CAF50)
