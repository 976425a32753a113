/*
 * Shows one in-app notification as a rounded, raised card with the title above the message, in the
 * theme's primary and secondary text colours.
 */
package com.zenvaria.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.repository.AppNotification
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary

/** The in-app notification toast: title over message. */
@Composable
internal fun AppNotificationToast(notification: AppNotification) {
    // Modifier order matters: the top 24 dp sits outside the background, so it pushes the card
    // down, while the later padding insets the text inside the rounded card.
    Column(
        modifier = Modifier
            .padding(top = 24.dp)
            .background(backgroundElevated, RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text(notification.title, style = ZenvariaTypography.sectionTitle, color = textPrimary)
        Text(notification.message, style = ZenvariaTypography.body, color = textSecondary)
    }
}
