/*
 * Draws one button of the player chrome as a skinned focusable surface holding an icon and a
 * one-line label. Each D-pad arrow key-down goes to a caller callback, so the caller decides where
 * focus moves, while ENTER or a tap reaches onEnter through the surface's click. The second
 * overload takes Float sizes plus mask integers. It only builds a lambda that calls the composable
 * and invokes that lambda with the given Composer; dpadButtonRestart calls this overload to redraw
 * the button.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.ui.skin.XadarrFocusableSurface

/**
 * A button of the player chrome. The arrows call [onLeft]/[onRight]/[onUp]/[onDown] (the caller
 * moves focus), ENTER or a tap calls [onEnter]; focus shows in the skin's outline (the user's
 * focus colour when set) and is reported to [onSelect].
 */
@Composable
fun DpadButton(
    icon: ImageVector,
    label: String,
    focusRequester: FocusRequester,
    width: Dp,
    height: Dp,
    onSelect: (Boolean) -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onEnter: () -> Unit,
) {
    XadarrFocusableSurface(
        modifier = Modifier.size(width, height).focusRequester(focusRequester).onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Only key-downs of the four arrows are handled here. Key-ups and every other key
            // return false and pass on, so BACK still reaches the player screen's own key handler
            // and ENTER is left to the surface.
            when (event.key) {
                Key.DirectionLeft -> onLeft()
                Key.DirectionRight -> onRight()
                Key.DirectionUp -> onUp()
                Key.DirectionDown -> onDown()
                else -> return@onKeyEvent false
            }
            // Consuming the arrow stops Compose's own focus search, so an empty callback such as
            // {} makes that arrow do nothing and focus stays on this button.
            true
        },
        shape = RoundedCornerShape(8.dp),
        backgroundColor = Color(0x99202020),
        onClick = onEnter,
        onFocusChanged = onSelect,
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No content description is given because the label beside the icon already names the
            // button.
            Icon(icon, contentDescription = null, tint = Color.White)
            Text(label, color = Color.White, maxLines = 1)
        }
    }
}

/** The compiled call form of [DpadButton] that [dpadButtonRestart] makes; the masks are Compose's bookkeeping. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun DpadButton(
    vector: ImageVector, label: String, focusRequester: FocusRequester, width: Float, height: Float,
    onSelect: (Any?) -> Unit, onLeft: () -> Unit, onRight: () -> Unit, onUp: () -> Unit, onDown: () -> Unit, onEnter: () -> Unit,
    changed: Int, changed1: Int, default: Int, composer: Composer, force: Int,
): Any? {
    // Float sizes become Dp here, e.g. a width of 190f gives 190.dp; the lambda is then run with
    // the caller's composer and force, and Unit is returned.
    val content: @Composable () -> Unit = {
        DpadButton(vector, label, focusRequester, Dp(width), Dp(height), onSelect, onLeft, onRight, onUp, onDown, onEnter)
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
    return Unit
}
