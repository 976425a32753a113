/*
 * Binds a group string to a hidden-toggle callback, passing that string on each call.
 */
package com.zenvaria.tv.ui.screens.tv

internal class CategoryRailToggleHidden(
    internal val onToggleHidden: (String) -> Unit,
    internal val group: String,
) : () -> Any? {
    override fun invoke() {
        onToggleHidden(group)
    }
}
