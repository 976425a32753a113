/*
 * Binds a group string to a move-to-top callback, forwarding it on every invocation.
 */
package com.zenvaria.tv.ui.screens.tv

internal class CategoryRailMoveToTop(
    internal val onMoveToTop: (String) -> Unit,
    internal val group: String,
) : () -> Any? {
    override fun invoke() {
        onMoveToTop(group)
    }
}
