/*
 * Binds a group index to a long-press callback, so each invocation reports that index.
 */
package com.zenvaria.tv.ui.screens.tv

internal class CategoryRailGroupLongPress(
    internal val onGroupLongPress: (Int) -> Unit,
    internal val index: Int,
) : () -> Any? {
    override fun invoke() {
        onGroupLongPress(index)
    }
}
