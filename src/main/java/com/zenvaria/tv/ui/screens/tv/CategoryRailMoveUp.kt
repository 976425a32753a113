/*
 * Binds a group string to onMoveUp and forwards it each time invoke runs.
 */
package com.zenvaria.tv.ui.screens.tv

internal class CategoryRailMoveUp(
    internal val onMoveUp: (String) -> Unit,
    internal val group: String,
) : () -> Any? {
    override fun invoke() {
        onMoveUp(group)
    }
}
