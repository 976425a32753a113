package com.zenvaria.tv.ui.screens.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.ui.screens.tv.live.LiveColors
import com.zenvaria.tv.ui.screens.tv.live.LiveType

/** One group of the group rail; a long press opens its menu (favourite, hide, move). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GroupRailItem(
    group: String,
    isFocused: Boolean,
    isFavorite: Boolean,
    showMenu: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onDismissMenu: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleHidden: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveToTop: () -> Unit,
    onMoveDown: () -> Unit
) {
    Box {
        Row(
            Modifier.fillMaxWidth()
                .background(if (isFocused) LiveColors.accent.copy(alpha = 0.25f) else Color.Transparent)
                .combinedClickable(onClick = onClick, onLongClick = onLongPress)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(group, style = LiveType.catLabel, modifier = Modifier.weight(1f))
            if (isFavorite) Icon(Icons.Filled.Star, "Favourite group", tint = LiveColors.accent)
        }
        DropdownMenu(expanded = showMenu, onDismissRequest = onDismissMenu) {
            listOf(
                (if (isFavorite) "Remove group from favourites" else "Add group to favourites") to onToggleFavorite,
                "Hide or show group" to onToggleHidden,
                "Move up" to onMoveUp,
                "Move to top" to onMoveToTop,
                "Move down" to onMoveDown
            ).forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { action(); onDismissMenu() })
            }
        }
    }
}
