package com.zenvaria.tv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.zenvaria.tv.R
import com.zenvaria.tv.ui.skin.XadarrSkinTokens

/**
 * App font family: a regular face and a bold face from res/font. Weights between the two (Medium,
 * SemiBold, Black) are matched to the nearest face by the platform.
 */
val interFontFamily: FontFamily = FontFamily(
    Font(R.font.inter_regular),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * Text styles for screens that are not skin-aware. They are the same styles as the default skin's
 * typography, so both paths render text alike.
 */
object ZenvariaTypography {
    private val skinTypography = XadarrSkinTokens.defaults().typography

    val sectionTitle: TextStyle = skinTypography.sectionTitle
    val body: TextStyle = skinTypography.body
    val caption: TextStyle = skinTypography.caption
    val button: TextStyle = skinTypography.button
}
