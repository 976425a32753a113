/*
 * Draws one round, D-pad-focusable avatar choice whose ring shows selection, and reports presses
 * through onClick. The click handling and focus outline come from profileFocusable in the
 * selection screen.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.util.tr

/** One cell of the avatar picker: avatar [id], or "no avatar" when [isNone]. */
@Composable
fun AvatarGridItem(id: Int, selected: Boolean, onClick: () -> Unit, isNone: Boolean = false) {
    // A selected cell gets a 3 dp textPrimary ring and others a 1 dp gray one. The test tag is
    // built from id alone, so two cells with the same id share one tag.
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(backgroundElevated, CircleShape)
            .border(if (selected) 3.dp else 1.dp, if (selected) textPrimary else Color.Gray, CircleShape)
            .profileFocusable(CircleShape, onClick)
            .testTag("avatar_$id"),
        contentAlignment = Alignment.Center,
    ) {
        // When isNone is false the label is the bare number, e.g. #7 for id 7. When it is true the
        // id is not shown at all.
        Text(if (isNone) tr("None") else "#$id", color = textPrimary, style = ZenvariaTypography.caption)
    }
}
