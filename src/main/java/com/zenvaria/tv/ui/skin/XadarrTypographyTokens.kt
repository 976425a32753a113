/*
 * Groups seven text styles by role, from heroTitle down to badge, which screens choose from.
 */
package com.zenvaria.tv.ui.skin

import androidx.compose.ui.text.TextStyle

data class XadarrTypographyTokens(
    val heroTitle: TextStyle,
    val sectionTitle: TextStyle,
    val cardTitle: TextStyle,
    val body: TextStyle,
    val caption: TextStyle,
    val badge: TextStyle,
    val button: TextStyle
)
