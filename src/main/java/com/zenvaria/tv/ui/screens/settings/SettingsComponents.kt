/*
 * Provides the shared pieces of the settings screens: a titled category card, a focusable settings
 * row, and two kinds of buttons for the modals. MobileSettingsRow tracks real Compose focus itself
 * and tints its icon and action text from it. SettingsChip and CatalogActionChip instead draw
 * whatever focus flag their caller passes, so a modal's own key handler decides which one is lit.
 * Colours come from the theme values, with the pink accent marking focus.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.skin.XadarrSkin
import com.zenvaria.tv.ui.skin.resolveFocusBorderColor
import com.zenvaria.tv.ui.skin.xadarrFocusable
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary

/** A titled group of settings rows. */
@Composable
internal fun MobileSettingsCategory(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title sits above the card, outside the elevated background. The content lambda runs in
    // the inner ColumnScope, so every row the caller emits stacks inside one rounded card.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            text = title,
            style = ZenvariaTypography.caption,
            color = pink,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        )
        Column(
            modifier = Modifier.fillMaxWidth().background(backgroundElevated, RoundedCornerShape(12.dp)),
            content = content,
        )
    }
}

/** One settings row: icon, title, optional subtitle and the action text; focusable and clickable. */
@Composable
internal fun MobileSettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    actionText: String,
    onClick: () -> Unit,
) {
    // Set by xadarrFocusable's onFocusChanged callback and read only to switch the icon and action
    // text to pink.
    var focused by remember { mutableStateOf(false) }
    // Passes 1f as the focused scale and pink as the outline colour; the pressed scale, glow width
    // and glow alpha come from XadarrSkin.focus.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .xadarrFocusable(
                shape = RoundedCornerShape(12.dp),
                focusedScale = 1f,
                pressedScale = XadarrSkin.focus.scalePressed,
                outlineWidth = 2.dp,
                glowWidth = XadarrSkin.focus.glowWidth,
                glowAlpha = XadarrSkin.focus.glowAlpha,
                outlineColor = pink,
                onClick = onClick,
                onFocusChanged = { focused = it },
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = if (focused) pink else textSecondary, modifier = Modifier.size(22.dp))
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = ZenvariaTypography.body, color = textPrimary)
            // A null or blank subtitle leaves a one-line row.
            if (!subtitle.isNullOrBlank()) {
                Text(text = subtitle, style = ZenvariaTypography.caption, color = textSecondary)
            }
        }
        // Rows whose click is itself the action pass an empty actionText, which hides the trailing
        // text.
        if (actionText.isNotEmpty()) {
            Text(text = actionText, style = ZenvariaTypography.button, color = if (focused) pink else textSecondary)
        }
    }
}

/** A text button of the settings modals; highlighted by the modal's focus index, not by Compose focus. */
@Composable
internal fun SettingsChip(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    isFocused: Boolean,
    modifier: Modifier = Modifier,
) {
    // The background is checked in this order: a focused chip is pink whatever `enabled` says.
    // Otherwise the background is white at alpha 0.1 when enabled and 0.04 when disabled. A
    // disabled chip also ignores clicks.
    Box(
        modifier = modifier
            .background(
                if (isFocused) pink else Color.White.copy(alpha = if (enabled) 0.1f else 0.04f),
                RoundedCornerShape(8.dp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled wins over focus for the label colour, so a disabled chip that is marked focused
        // shows a pink background with faded text.
        Text(
            text = label,
            style = ZenvariaTypography.button,
            color = if (!enabled) textSecondary.copy(alpha = 0.5f) else if (isFocused) Color.White else textPrimary,
        )
    }
}

/** A small icon button of a list row (toggle, edit, delete). */
@Composable
internal fun CatalogActionChip(
    icon: ImageVector,
    focused: Boolean,
    isDanger: Boolean = false,
    onClick: () -> Unit,
) {
    // With isDanger set, the pink accent is swapped for red in both the focused fill and the
    // border colour.
    val accent = if (isDanger) Color(0xFFE53935) else pink
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(if (focused) accent else Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .border(if (focused) 2.dp else 0.dp, if (focused) resolveFocusBorderColor(accent) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = if (focused) Color.White else textSecondary, modifier = Modifier.size(20.dp))
    }
}
