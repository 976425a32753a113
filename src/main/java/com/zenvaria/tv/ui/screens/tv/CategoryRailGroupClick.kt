/*
 * Binds a group index to a click callback, so each invocation passes that same index.
 */
package com.zenvaria.tv.ui.screens.tv

internal class CategoryRailGroupClick(
    internal val onGroupClick: (Int) -> Unit,
    internal val index: Int,
) : () -> Any? {
    override fun invoke() {
        onGroupClick(index)
    }
}
