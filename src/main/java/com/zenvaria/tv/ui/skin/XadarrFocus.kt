/*
 * Gives TV-style focus feedback to composables. A modifier scales an item when it is focused or
 * pressed, draws an outline and an optional glow in the item's shape, and wires up click,
 * long-click and focus handling. Visual focus comes from a caller-supplied override, or from the
 * system focus state that an onFocusChanged observer tracks. The surface composable wraps that
 * modifier around a clipped, filled Box and keeps its own copy of the focus state, so its content
 * lambda learns whether it is visually focused. A helper remembers a rounded card shape for each
 * corner radius.
 */
package com.zenvaria.tv.ui.skin

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

/**
 * Because it is built with composed, each call site gets its own remembered interaction source and
 * focus flag. All visual state is derived from isPressed, isFocused and isFocusedOverride on each
 * recomposition.
 */
fun Modifier.xadarrFocusable(
    enabled: Boolean = true,
    enableSystemFocus: Boolean = true,
    useSystemFocusForVisuals: Boolean = true,
    isFocusedOverride: Boolean = false,
    shape: Shape,
    focusedScale: Float,
    pressedScale: Float,
    outlineWidth: Dp,
    glowWidth: Dp,
    glowAlpha: Float,
    outlineColor: Color,
    focusedTransformOriginX: Float = 0.5f,
    useGradientBorder: Boolean = false,
    gradientStartColor: Color = Color(0xFFFF00FF),
    gradientEndColor: Color = Color(0xFF00D4FF),
    animateFocus: Boolean = true,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onFocusChanged: (Boolean) -> Unit = {}
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    // When the composition local is non-null, it replaces outlineColor for the solid outline and
    // the glow, but not for the gradient border colours.
    val focusOutlineOverride = LocalFocusBorderColorOverride.current
    val effectiveOutlineColor = focusOutlineOverride ?: outlineColor
    val isPressed by interactionSource.collectIsPressedAsState()
    var isFocused by remember { mutableStateOf(false) }
    // A true override shows focus whatever the system says. If enableSystemFocus is false,
    // isFocused is never set, so only the override can show focus.
    val isVisuallyFocused = isFocusedOverride || (useSystemFocusForVisuals && isFocused)
    // Press takes priority over focus. For example, with focusedScale 1.1 and pressedScale 0.95, a
    // focused item being pressed targets 0.95.
    var targetScale = if (isPressed) pressedScale else if (isVisuallyFocused) focusedScale else 1f

    val focusTokens = XadarrSkin.focus
    if (animateFocus) {
        // With animation on, the target is replaced by a value that eases toward it over 105 ms.
        // Without animation the scale jumps at once.
        targetScale = animateFloatAsState(
            targetValue = targetScale,
            animationSpec = tween(
                durationMillis = 105,
                easing = focusTokens.easing
            ),
            label = "xadarr_focus_scale"
        ).value
    }
    val scale = targetScale
    val highlightAlpha = if (!animateFocus) {
        if (isVisuallyFocused) 1f else 0f
    } else {
        animateFloatAsState(
            targetValue = if (isVisuallyFocused) 1f else 0f,
            animationSpec = tween(
                durationMillis = 120,
                easing = focusTokens.easing
            ),
            label = "xadarr_focus_alpha"
        ).value
    }
    // While focused, the alpha is forced to 1, so the outline appears fully at once. Only the
    // fade-out on losing focus follows the 120 ms animation.
    val effectiveHighlightAlpha = if (isVisuallyFocused) 1f else highlightAlpha
    // The pivot is clamped to 0..1. For example, 1.3 becomes 1, which keeps the right edge fixed
    // so the item grows leftwards.
    val effectiveTransformOriginX = if (isVisuallyFocused) {
        focusedTransformOriginX.coerceIn(0f, 1f)
    } else {
        0.5f
    }

    // Both click variants share the interaction source that isPressed reads. With indication null,
    // no ripple is drawn, and press feedback comes only from the scale. An onLongClick without
    // onClick adds no click handling.
    val clickModifier = when {
        onClick != null && onLongClick != null -> Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onLongClick = onLongClick,
            onClick = onClick
        )

        onClick != null -> Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        )

        else -> Modifier
    }

    // Only real transitions update isFocused and call the callback, so the callback fires once per
    // focus change rather than on every focus event.
    val focusModifier = if (enableSystemFocus) {
        Modifier
            .onFocusChanged { state ->
                // The click modifier's own focus target sits outside the focusable one below it, so
                // focus held by either counts.
                val focused = state.hasFocus
                if (focused != isFocused) {
                    isFocused = focused
                    onFocusChanged(focused)
                }
            }
    } else {
        Modifier
    }

    val systemFocusable = if (enableSystemFocus) {
        Modifier.focusable(enabled = enabled)
    } else {
        Modifier
    }

    // Only add a graphics layer while focused, pressed or still animating back to rest
    val transformModifier = if (isVisuallyFocused || isPressed || abs(scale - 1f) > 0.001f) {
        // A scale within 0.001 of 1, such as 1.0005, counts as rest, so no layer is added once the
        // animation settles.
        Modifier.graphicsLayer {
            scaleX = scale
            scaleY = scale
            // A press or a return animation without focus uses the centre pivot, so the item
            // shrinks or settles evenly.
            transformOrigin = TransformOrigin(
                pivotFractionX = if (isVisuallyFocused) effectiveTransformOriginX else 0.5f,
                pivotFractionY = 0.5f
            )
        }
    } else {
        Modifier
    }
    // At alpha 0.01 or below, no draw modifier is added, so an item at rest does no outline
    // drawing.
    val overlayModifier = if (effectiveHighlightAlpha <= 0.01f) {
        Modifier
    } else {
        Modifier.drawWithCache {
            // drawWithCache keeps these values until the size or a state read here changes. The
            // outline is then rebuilt for the new size and layout direction.
            val outerOutline = shape.createOutline(size, layoutDirection, this)
            val strokePx = outlineWidth.toPx()
            val highlightOutlineColor = effectiveOutlineColor.copy(alpha = effectiveHighlightAlpha)
            // A gradient border runs from the start colour to the end colour across the item.
            val outlineBrush = if (useGradientBorder) {
                // With no start or end given, the linear gradient runs from the top-left to the
                // bottom-right of the drawing area. Each colour's own alpha is scaled, so an
                // opaque colour at highlight 0.5 draws at alpha 0.5.
                Brush.linearGradient(listOf(gradientStartColor, gradientEndColor).map { it.copy(alpha = it.alpha * effectiveHighlightAlpha) })
            } else {
                SolidColor(highlightOutlineColor)
            }
            val glowStrokePx = glowWidth.toPx()
            // The glow is drawn only when both its width and its alpha exceed 0.01.
            val hasGlow = glowStrokePx > 0.01f && glowAlpha > 0.01f
            // The glow fades with the highlight. For example, glowAlpha 0.4 at highlight 0.5 gives
            // alpha 0.2.
            val glowColor = effectiveOutlineColor.copy(alpha = effectiveHighlightAlpha * glowAlpha)

            onDrawWithContent {
                // The content is drawn first, so the outline and glow sit on top of it.
                drawContent()

                when (outerOutline) {
                    is Outline.Rounded -> {
                        // Only the top-left radius is read, and it is used for all four corners.
                        // Strokes are centred on the bounds, and the glow is the outline width
                        // plus the glow width. For example, a 2 px outline with a 6 px glow draws
                        // an 8 px glow stroke that shows 3 px beyond the outline on each side.
                        val radius = outerOutline.roundRect.topLeftCornerRadius
                        if (hasGlow) {
                            drawRoundRect(
                                color = glowColor,
                                cornerRadius = radius,
                                style = Stroke(width = strokePx + glowStrokePx)
                            )
                        }
                        drawRoundRect(
                            brush = outlineBrush,
                            cornerRadius = radius,
                            style = Stroke(width = strokePx)
                        )
                    }
                    is Outline.Rectangle -> {
                        if (hasGlow) {
                            drawRect(
                                color = glowColor,
                                style = Stroke(width = strokePx + glowStrokePx)
                            )
                        }
                        drawRect(
                            brush = outlineBrush,
                            style = Stroke(width = strokePx)
                        )
                    }
                    is Outline.Generic -> {
                        if (hasGlow) {
                            drawPath(
                                path = outerOutline.path,
                                color = glowColor,
                                style = Stroke(width = strokePx + glowStrokePx)
                            )
                        }
                        drawPath(
                            path = outerOutline.path,
                            brush = outlineBrush,
                            style = Stroke(width = strokePx)
                        )
                    }
                }
            }
        }
    }

    // The focus observer goes first so its hasFocus covers both the clickable's and the
    // focusable's focus targets. The graphics layer comes before the overlay, so the outline
    // scales together with the content.
    this
        .then(focusModifier)
        .then(transformModifier)
        .then(overlayModifier)
        .then(clickModifier)
        .then(systemFocusable)
}

/**
 * The modifier keeps its focus flag private, so the surface tracks its own copy through a wrapped
 * callback. It applies the same override rule so that content(isVisuallyFocused) matches what the
 * modifier draws.
 */
@Composable
fun XadarrFocusableSurface(
    modifier: Modifier = Modifier,
    shape: Shape,
    backgroundColor: Color = XadarrSkin.colors.surface,
    focusedScale: Float = XadarrSkin.focus.scaleFocused,
    pressedScale: Float = XadarrSkin.focus.scalePressed,
    outlineWidth: Dp = XadarrSkin.focus.outlineWidth,
    glowWidth: Dp = XadarrSkin.focus.glowWidth,
    glowAlpha: Float = XadarrSkin.focus.glowAlpha,
    outlineColor: Color = XadarrSkin.colors.focusOutline,
    focusedTransformOriginX: Float = 0.5f,
    useGradientBorder: Boolean = false,
    gradientStartColor: Color = XadarrSkin.colors.focusGradientStart,
    gradientEndColor: Color = XadarrSkin.colors.focusGradientEnd,
    animateFocus: Boolean = true,
    enabled: Boolean = true,
    enableSystemFocus: Boolean = true,
    useSystemFocusForVisuals: Boolean = true,
    isFocusedOverride: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val isVisuallyFocused = isFocusedOverride || (useSystemFocusForVisuals && isFocused)
    // The wrapper is keyed on the caller's callback, so it is rebuilt when a new lambda is passed.
    // It updates the local flag before forwarding the change.
    val onFocusChangedInternal = remember(onFocusChanged) {
        { focused: Boolean ->
            isFocused = focused
            onFocusChanged(focused)
        }
    }

    Box(
        modifier = modifier.xadarrFocusable(
            enabled = enabled,
            enableSystemFocus = enableSystemFocus,
            useSystemFocusForVisuals = useSystemFocusForVisuals,
            isFocusedOverride = isFocusedOverride,
            shape = shape,
            focusedScale = focusedScale,
            pressedScale = pressedScale,
            outlineWidth = outlineWidth,
            glowWidth = glowWidth,
            glowAlpha = glowAlpha,
            outlineColor = outlineColor,
            focusedTransformOriginX = focusedTransformOriginX,
            useGradientBorder = useGradientBorder,
            gradientStartColor = gradientStartColor,
            gradientEndColor = gradientEndColor,
            animateFocus = animateFocus,
            onClick = onClick,
            onLongClick = onLongClick,
            onFocusChanged = onFocusChangedInternal
        )
    ) {
        // With matchParentSize as the only child, the outer Box takes its size from the caller's
        // modifier constraints, not from the content. The clip sits inside, so the outline drawn
        // by the outer modifier is not clipped.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(shape)
                .background(backgroundColor)
        ) {
            content(isVisuallyFocused)
        }
    }
}

@Composable
fun rememberXadarrCardShape(
    cornerRadius: Dp = XadarrSkin.radius.md
): Shape = remember(cornerRadius) {
    // The same shape instance is returned across recompositions until cornerRadius changes.
    RoundedCornerShape(cornerRadius)
}
