/*
 * Binds a group string to a move-down callback, passing that string on every invocation.
 */
package com.zenvaria.tv.ui.screens.tv

internal class CategoryRailMoveDown(
    internal val onMoveDown: (String) -> Unit,
    internal val group: String,
) : () -> Any? {
    override fun invoke() {
        onMoveDown(group)
    }
}
