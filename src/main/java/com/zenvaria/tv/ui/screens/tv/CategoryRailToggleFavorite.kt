/*
 * Binds a group string to a favorite-toggle callback, passing that string on each call.
 */
package com.zenvaria.tv.ui.screens.tv

internal class CategoryRailToggleFavorite(
    internal val onToggleFavorite: (String) -> Unit,
    internal val group: String,
) : () -> Any? {
    override fun invoke() {
        onToggleFavorite(group)
    }
}
