/*
 * Draws the unknown-sources prompt as a rounded, elevated column with a title, an explanation and
 * two action buttons, and handles D-pad keys on the column itself. The shared focusedIndex state
 * picks which button is drawn as selected (0 for Close, 1 for Open Settings) and which callback
 * Enter runs. The caller owns that state and the focusRequester. Key handling only runs while this
 * focusable column, or something inside it, holds focus.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary
import com.zenvaria.tv.util.LocalDeviceType

/**
 * Content of the unknown-sources modal, drawn inside the modal scrim.
 */
@Composable
internal fun BoxScope.UnknownSourcesModalScrim(
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
    focusedIndex: MutableIntState,
) {
    // Touch devices get 92% of the available width, capped at 600dp. A 500dp parent gives 460dp,
    // and a 1000dp parent is capped to 600dp. Other devices always use a fixed 620dp.
    val modalWidth = if (LocalDeviceType.current.isTouchDevice()) {
        Modifier.fillMaxWidth(fraction = 0.92f).widthIn(max = 600.dp)
    } else {
        Modifier.width(620.dp)
    }
    // The key lambda is rebuilt only when either callback changes. focusedIndex is not a remember
    // key, but it is a state object read at event time, so the handler always sees the current
    // index.
    Column(
        Modifier.then(modalWidth).background(backgroundElevated, RoundedCornerShape(18.dp))
            .padding(if (LocalDeviceType.current.isTouchDevice()) 20.dp else 28.dp)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(
                remember(onDismiss, onOpenSettings) {
                    // D-pad navigation between the two action buttons
                    { event: KeyEvent ->
                        if (event.type == KeyEventType.KeyDown) {
                            // Only KeyDown is handled, and returning true consumes the event
                            // before the buttons see it. Left and Right set the index directly
                            // instead of stepping it, so pressing Right twice still leaves it at
                            // 1.
                            when (event.key) {
                                Key.DirectionLeft -> {
                                    focusedIndex.intValue = 0
                                    true
                                }
                                Key.DirectionRight -> {
                                    focusedIndex.intValue = 1
                                    true
                                }
                                Key.Enter, Key.DirectionCenter -> {
                                    // Any index other than 0 runs onOpenSettings.
                                    if (focusedIndex.intValue == 0) onDismiss() else onOpenSettings()
                                    true
                                }
                                Key.Back, Key.Escape -> {
                                    // Back and Escape dismiss whichever button is selected.
                                    onDismiss()
                                    true
                                }
                                else -> false
                            }
                        } else {
                            // Key-up and other non-down events pass through unconsumed.
                            false
                        }
                    }
                }
            ), Arrangement.Top, Alignment.Start
    ) {
        Text("Allow Unknown Sources", color = textPrimary, style = ZenvariaTypography.sectionTitle)
        Spacer(Modifier.height(12.dp))
        Text("Allow installs from unknown sources for Xadarr so the downloaded update APK can be installed.", color = textSecondary, style = ZenvariaTypography.body)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Reading intValue here recomposes the row whenever the D-pad changes the index, which
            // moves the highlight.
            UpdateActionButton("Close", focusedIndex.intValue == 0, onDismiss)
            UpdateActionButton("Open Settings", focusedIndex.intValue == 1, onOpenSettings, true)
        }
    }
}
