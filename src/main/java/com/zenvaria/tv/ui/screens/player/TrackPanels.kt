package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvaria.tv.data.model.Subtitle
import com.zenvaria.tv.ui.skin.XadarrSkin
import com.zenvaria.tv.ui.skin.xadarrFocusable
import java.util.Locale

private val rowShape = RoundedCornerShape(8.dp)
private val activeRow = Color(0x33FFFFFF)

/** A panel row: the panel's keys move its focus, shown in the skin's focus outline (the user's focus colour when set). */
@Composable
private fun trackRow(isFocused: Boolean, isActive: Boolean, onClick: (() -> Unit)?): Modifier =
    Modifier.fillMaxWidth().padding(vertical = 2.dp).testTag(if (isFocused) "track_row_focused" else "track_row")
        .xadarrFocusable(
            enableSystemFocus = false, isFocusedOverride = isFocused, shape = rowShape,
            focusedScale = 1f, pressedScale = 1f, outlineWidth = XadarrSkin.focus.outlineWidth,
            glowWidth = 0.dp, glowAlpha = 0f, outlineColor = XadarrSkin.colors.focusOutline, onClick = onClick,
        )
        .background(if (isActive) activeRow else Color.Transparent, rowShape)
        .padding(horizontal = 12.dp, vertical = 8.dp)

/** A row of the subtitle panel's language column: the language, how many subtitles it has, a dot when the chosen one is among them. */
@Composable
fun LangPanelItem(name: String, count: Int, isFocused: Boolean, isActive: Boolean, hasSelected: Boolean) {
    Row(trackRow(isFocused, isActive, null), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (hasSelected) "● $name" else name, color = Color.White, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal)
        if (count > 0) Text("$count", color = Color.LightGray)
    }
}

/** A row of a TV track column (a subtitle, an audio track, a source): label, secondary line, optional detail, a check when selected. */
@Composable
fun TrackMenuItem(label: String, secondary: String?, isSelected: Boolean, isFocused: Boolean, onClick: () -> Unit, detail: String? = null) {
    Column(trackRow(isFocused, isSelected, onClick)) {
        Text(if (isSelected) "✓ $label" else label, color = Color.White)
        secondary?.let { Text(it, color = Color.LightGray, fontSize = 12.sp) }
        detail?.let { Text(it, color = Color.Gray, fontSize = 11.sp, maxLines = 1) }
    }
}

/** A touch row of the subtitle list. */
@Composable
fun MobileTrackItem(label: String, description: String?, isSelected: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().testTag("player_subtitle_item").clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(if (isSelected) "✓ $label" else label, color = Color.White)
        description?.let { Text(it, color = Color.LightGray, fontSize = 12.sp) }
    }
}

/**
 * How well a subtitle fits the playing stream, in percent: the share of the subtitle's release-name
 * words (its id and label, 2+ letters) that the stream's label holds too; 0 without a stream.
 */
fun subtitleMatchScore(streamSource: String, subtitle: Subtitle): Int {
    val words = { text: String -> text.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length >= 2 }.toSet() }
    val stream = words(streamSource)
    val sub = words("${subtitle.id} ${subtitle.label}") - words(subtitle.lang)
    if (stream.isEmpty() || sub.isEmpty()) return 0
    return sub.count { it in stream } * 100 / sub.size
}

/** "English" for "en" or "eng"; an unknown code as given, a blank one "Unknown". */
fun getFullLanguageName(code: String): String {
    val trimmed = code.trim()
    if (trimmed.isEmpty()) return "Unknown"
    val name = Locale(trimmed).getDisplayLanguage(Locale.ENGLISH)
    return if (name.isBlank() || name.equals(trimmed, true)) trimmed else name
}
