package com.zenvaria.tv.ui.focus

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.relocation.bringIntoViewResponder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.input.key.Key

/**
 * Xadarr-aligned D-pad focus boundary for manual D-pad row roots.
 *
 * Keep explicit requesters/shared state in call sites; this modifier only groups D-pad-reachable
 * composables, optionally restores the previous focused child, and always applies Compose's
 * `focusGroup()`.
 */
fun Modifier.xadarrDpadFocusGroup(
    restoreFocusRequester: FocusRequester? = null,
    enableFocusRestorer: Boolean = true
): Modifier {
    // An explicit requester takes precedence; otherwise Compose restores the previously focused
    // child; when disabled, no restorer is added.
    val restorerModifier = when {
        !enableFocusRestorer -> Modifier
        restoreFocusRequester != null -> Modifier.focusRestorer { restoreFocusRequester }
        else -> Modifier.focusRestorer()
    }

    return this
        .then(restorerModifier)
        .focusGroup()
}

/**
 * Xadarr-compatible manual row/page boundary that disables parent-driven BringIntoView scrolling.
 */
fun Modifier.xadarrManualBringIntoViewBoundary(): Modifier =
    bringIntoViewResponder(XadarrNoOpBringIntoViewResponder)

/**
 * Only the four arrow keys count, not Enter, Center or Back.
 */
fun isXadarrDpadNavigationKey(key: Key): Boolean {
    return key == Key.DirectionLeft ||
        key == Key.DirectionRight ||
        key == Key.DirectionUp ||
        key == Key.DirectionDown
}

@Composable
fun rememberXadarrDpadRepeatGate(
    minRepeatIntervalMs: Long = 82L,
    horizontalMinRepeatIntervalMs: Long = minRepeatIntervalMs,
    verticalMinRepeatIntervalMs: Long = minRepeatIntervalMs
): XadarrDpadRepeatGate {
    // Keyed on both intervals, so the gate is rebuilt when either changes; both default to 82 ms.
    return remember(horizontalMinRepeatIntervalMs, verticalMinRepeatIntervalMs) {
        XadarrDpadRepeatGate(
            horizontalMinRepeatIntervalMs = horizontalMinRepeatIntervalMs,
            verticalMinRepeatIntervalMs = verticalMinRepeatIntervalMs
        )
    }
}
