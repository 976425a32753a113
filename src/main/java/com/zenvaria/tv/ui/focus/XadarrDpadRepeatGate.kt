package com.zenvaria.tv.ui.focus

/**
 * The minimum intervals between repeated D-pad moves on each axis, as created by
 * rememberXadarrDpadRepeatGate.
 */
class XadarrDpadRepeatGate(
    val horizontalMinRepeatIntervalMs: Long,
    val verticalMinRepeatIntervalMs: Long
)
