package com.zenvaria.tv.ui.theme

import androidx.compose.ui.graphics.Color

// Capitalised spellings used by some screens; same values as textPrimary and textSecondary.
val TextPrimary: Color = textPrimary
val TextSecondary: Color = textSecondary
